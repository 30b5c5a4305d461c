/*
 * Starts a file transfer from a posted JSON or XML description, and the constructor flag fixes
 * which parser handle uses. Either parser returns a TransferRequest that names the target device
 * by its SPName address and holds a content type and the list of files. handle maps the content
 * type to a target directory, asks the shared FileTransferManager to create the transfer, and
 * answers with its sessionId as JSON. The XML parser builds the file list itself: it picks folders
 * from the Depth1, Depth2, ContentType and CurrentID elements and lists them through the device's
 * CloudStorageSync. When no folder is chosen, it reads the device's media table for the content
 * type instead, and in both cases it filters by the listed item ids.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaDirectoryResolver;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferTask;
import com.bridatix.asp.filetransfer.StorageGatewayFileInfo;
import com.bridatix.asp.util.JsonEntity;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StartTransferHandler implements HttpRequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(StartTransferHandler.class);

	/**
	 * True selects parseXmlRequest and false selects parseJsonRequest, for every request this
	 * instance serves.
	 */
	private final boolean xmlRequest;
	private final Context context;

	public StartTransferHandler(boolean xmlRequest, Context context) {
		this.xmlRequest = xmlRequest;
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Only requests that carry an entity have a body to parse; all others get 400 with a
		// reason phrase.
		if (!(request instanceof HttpEntityEnclosingRequest)) {
			logger.warn("Expected some payload in the request but got none");
			response.setReasonPhrase("No payload in the request");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
		// UTF-8 is used only when the entity declares no charset of its own.
		final String body = EntityUtils.toString(entity, "UTF-8");

		final TransferRequest transferRequest;
		try {
			if (xmlRequest) {
				transferRequest = parseXmlRequest(body);
			} else {
				transferRequest = parseJsonRequest(body);
			}
		} catch (IllegalArgumentException e) {
			logger.warn("Trouble parsing request body", e);
			response.setReasonPhrase(e.getLocalizedMessage());
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}

		final Device device = transferRequest.device;

		final SlinkFileTransferUtils.TransferOptions transferOptions = new SlinkFileTransferUtils.TransferOptions();
		// Both formats store their type tag in contentType, so the same resolver call serves JSON
		// and XML requests.
		transferOptions.targetDirectory = MediaDirectoryResolver.getDirectoryForType(transferRequest.contentType);
		final FileTransferTask transfer = FileTransferManagerProvider.getInstance(this.context).createTransferFromItems(transferRequest.files, device,
				transferOptions);

		final JSONObject responseJson = new JSONObject();
		try {
			responseJson.put("sessionId", transfer.getSessionId());
		} catch (JSONException e) {
			throw new RuntimeException("Trouble building response", e);
		}
		response.setEntity(new JsonEntity(responseJson));
	}

	/**
	 * Result of either parser. files keeps the order in which entries were found, and device is
	 * never null once a parser returns.
	 */
	private static final class TransferRequest {
		Device device;
		String contentType;
		final List<StorageGatewayFileInfo> files = new ArrayList<StorageGatewayFileInfo>();
	}

	/**
	 * Expects an object with SPName, CurrentTab and a Files array whose entries each have ID, Name
	 * and a numeric Size, e.g. {"Files":[{"ID":"a","Name":"x.jpg","Size":10}]} plus the two
	 * strings. A missing key or a wrong type raises JSONException, which is rethrown as
	 * IllegalArgumentException so that handle answers 400; an SPName that matches no device does
	 * the same.
	 */
	private static TransferRequest parseJsonRequest(String body) {
		final TransferRequest transferRequest = new TransferRequest();
		try {
			final JSONObject json = new JSONObject(body);

			final String spName = json.getString("SPName");
			transferRequest.device = DeviceDataModel.getInstance().getDeviceByAddress(spName);
			if (transferRequest.device == null) {
				throw new IllegalArgumentException("No device found for SPName " + spName);
			}

			transferRequest.contentType = json.getString("CurrentTab");

			final JSONArray filesJson = json.getJSONArray("Files");
			for (int i = 0; i < filesJson.length(); i++) {
				final JSONObject fileJson = filesJson.getJSONObject(i);
				final StorageGatewayFileInfo fileInfo = new StorageGatewayFileInfo(fileJson.getString("ID"), fileJson.getString("Name"),
						fileJson.getLong("Size"));
				transferRequest.files.add(fileInfo);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Trouble processing request " + body, e);
		}
		return transferRequest;
	}

	/**
	 * Reads SPName and ContentType from the root element, then derives the folder set. Depth1 ids
	 * go to included or excluded according to its Status, a Depth2 Folder replaces included with
	 * its own ID and adds its Items to excluded, and a FILES content type finally replaces
	 * included with CurrentID or the root marker. SAX errors and missing required elements become
	 * IllegalArgumentException; parser setup and read failures become RuntimeException.
	 */
	private static TransferRequest parseXmlRequest(String body) throws IllegalArgumentException {
		final TransferRequest result = new TransferRequest();

		final DocumentBuilder builder;
		final Document doc;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Trouble creating DocumentBuilder", e);
		}
		// external entities of the request are never fetched
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(body.getBytes("UTF-8"));
			doc = builder.parse(inputStream);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("WTF", e);
		} catch (SAXException e) {
			throw new IllegalArgumentException("Trouble parsing request " + body, e);
		} catch (IOException e) {
			throw new RuntimeException("Trouble processing request " + body, e);
		}

		final Element contentNode = doc.getDocumentElement();

		final String spName = getElementText(body, contentNode, "SPName", true);
		result.device = DeviceDataModel.getInstance().getDeviceByAddress(spName);
		if (result.device == null) {
			throw new IllegalArgumentException("No device found for SPName " + spName);
		}

		result.contentType = getElementText(body, contentNode, "ContentType", true);

		// Both listing branches below need the CloudStorageSync for id lookups. Without one, the
		// device is refreshed and the request fails with IllegalStateException, which handle does
		// not turn into a 400.
		CloudStorageSync cloudStorageSync = result.device.getCloudStorageSync();
		if (cloudStorageSync == null) {
			result.device.refresh();
			throw new IllegalStateException("No cloudStorageSync found for device " + result.device);
		}

		final Set<String> excluded = new HashSet<String>();
		final Set<String> included = new HashSet<String>();

		// Depth1 is optional: its Items are folder ids when Status is INCLUDE, and ids to skip
		// otherwise.
		final Element depth1Element = getSingleElement(body, contentNode, "Depth1", false);
		if (depth1Element != null) {
			if (isIncluded(body, depth1Element)) {
				collectItems(included, depth1Element);
			} else {
				collectItems(excluded, depth1Element);
			}
		}

		// Stays false unless a Depth2 Folder is present, so without Depth2 the ids in excluded are
		// simply skipped.
		boolean depth2Include = false;
		final Element depth2Element = getSingleElement(body, contentNode, "Depth2", false);
		if (depth2Element != null) {
			final Element folderElement = getSingleElement(body, depth2Element, "Folder", false);
			if (folderElement != null) {
				// The Depth2 folder overrides any Depth1 inclusion, and its Items join excluded
				// whatever the Depth2 Status is; depth2Include decides below whether that set is
				// the only ids kept or the ids skipped.
				included.clear();
				included.add(getElementText(body, folderElement, "ID", true));

				depth2Include = isIncluded(body, depth2Element);
				collectItems(excluded, folderElement);
			}
		}

		// FILES discards every earlier folder choice, so Depth1 and Depth2 then only narrow the
		// listing through excluded and depth2Include.
		if ("FILES".equalsIgnoreCase(result.contentType)) {
			included.clear();

			final String currentId = getElementText(body, contentNode, "CurrentID", false);
			if (StringUtils.isEmpty(currentId)) {
				included.add("com.bridatix.ROOT_DIRECTORY_FOLDER_ID");
			} else {
				included.add(currentId);
			}
		}

		// A non-empty included set lists those folders. The set is empty only for content types
		// other than FILES, and then the media table is read instead.
		if (!included.isEmpty()) {
			// handle files and pictures/music/movies/documents from folders

			for (final String folderId : included) {
				final ASPFileBrowser fileBrowser;
				try {
					// The root marker opens a default browser initialised with null arguments,
					// while any other id opens that folder sorted by name.
					if ("com.bridatix.ROOT_DIRECTORY_FOLDER_ID".equals(folderId)) {
						fileBrowser = cloudStorageSync.getCloudStorageFileBrowser();
						fileBrowser.init(null, null, null, false);
					} else {
						fileBrowser = cloudStorageSync.getCloudStorageFileBrowser(folderId, ASPFileSortType.NAME_ASC, null, false);
					}
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while getting fileBrowser", e);
				} catch (IOException e) {
					throw new RuntimeException("Trouble getting fileBrowser", e);
				}

				// Entries whose gateway id cannot be resolved are logged and skipped, and the rest
				// of the folder is still read.
				for (int i = 0; i < fileBrowser.getCount(); i++) {
					final ASPFile file;
					try {
						file = fileBrowser.getFile(i);
					} catch (InterruptedException e) {
						throw new RuntimeException("Interrupted while traversing fileBrowser", e);
					} catch (IOException e) {
						throw new RuntimeException("Trouble traversing fileBrowser", e);
					}
					final String id;
					try {
						id = cloudStorageSync.getStorageGatewayFileId(file);
					} catch (FileNotFoundException e) {
						logger.warn("FileNotFound for file " + file, e);
						continue;
					}
					// an included Depth2 folder takes only its listed items, otherwise listed items are skipped
					if ((depth2Include || !excluded.contains(id)) && (!depth2Include || excluded.contains(id))) {
						final StorageGatewayFileInfo newEntry = new StorageGatewayFileInfo(id, file.getName(), file.length());
						result.files.add(newEntry);
					}
				}
			}
		} else {
			// handle files from MediaStore

			final Uri uri;
			// Each content type maps to the device's photo, music, video or document table;
			// anything else is rejected as a bad request.
			if ("PHOTO".equalsIgnoreCase(result.contentType)) {
				uri = ASPMediaStore.Images.Media.getContentUriForDevice(result.device.getId());
			} else if ("MUSIC".equalsIgnoreCase(result.contentType)) {
				uri = ASPMediaStore.Audio.Media.getContentUriForDevice(result.device.getId());
			} else if ("VIDEO".equalsIgnoreCase(result.contentType)) {
				uri = ASPMediaStore.Video.Media.getContentUriForDevice(result.device.getId());
			} else if ("DOC".equalsIgnoreCase(result.contentType)) {
				uri = ASPMediaStore.Documents.Media.getContentUriForDevice(result.device.getId());
			} else {
				throw new IllegalArgumentException("Unrecognized ContentType " + result.contentType);
			}

			// A null cursor or an empty table leaves files empty, and handle still creates a
			// transfer with no items.
			final Cursor cursor = ServiceRegistry.getService(ASPApplication.class).getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							final int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
							final String sourceMediaId = CursorUtils.getStringOrThrow(cursor, "source_media_id");
							final String fullUri = CursorUtils.getStringOrThrow(cursor, "full_uri");

							final String id;
							try {
								id = cloudStorageSync.getStorageGatewayFileId(mediaType, fullUri, sourceMediaId);
							} catch (FileNotFoundException e) {
								logger.warn("FileNotFound for media " + DatabaseUtils.dumpCurrentRowToString(cursor), e);
								// In a do-while loop, continue jumps to the moveToNext condition,
								// so the row that cannot be resolved is skipped and the loop still
								// ends after the last row.
								continue;
							}
							// an included Depth2 folder takes only its listed items, otherwise listed items are skipped
							if ((depth2Include || !excluded.contains(id)) && (!depth2Include || excluded.contains(id))) {
								final StorageGatewayFileInfo newEntry = new StorageGatewayFileInfo(id, CursorUtils.getStringOrThrow(cursor,
										"_display_name"), CursorUtils.getLongOrThrow(cursor, "_size"));
								result.files.add(newEntry);
							}

						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * True only when the element has exactly one Status descendant whose text is INCLUDE in any
	 * letter case; a missing or repeated Status counts as exclude.
	 */
	private static boolean isIncluded(String body, final Element folderElement) {
		return "INCLUDE".equalsIgnoreCase(getElementText(body, folderElement, "Status", false));
	}

	/**
	 * Adds the text of every Items element beneath folderElement, at any depth, to the given set,
	 * and repeated ids collapse into one entry. Callers pass either the included set or the
	 * excluded set.
	 */
	private static void collectItems(final Set<String> excluded, final Element folderElement) {
		final NodeList itemsNodeList = folderElement.getElementsByTagName("Items");
		for (int j = 0; j < itemsNodeList.getLength(); j++) {
			excluded.add(itemsNodeList.item(j).getTextContent());
		}
	}

	private static String getElementText(final String body, final Element root, final String tagName, final boolean required) {
		final Node element = getSingleElement(body, root, tagName, required);
		return element == null ? null : element.getTextContent();
	}

	/**
	 * getElementsByTagName matches descendants at any depth, so a tag nested inside a child also
	 * counts. Unless the count is exactly one, the result is null, or an IllegalArgumentException
	 * quoting the whole body when the element is required.
	 */
	private static Element getSingleElement(String body, final Element root, final String tagName, final boolean required) {
		Element result = null;

		final NodeList nodeList = root.getElementsByTagName(tagName);
		if (nodeList.getLength() != 1) {
			if (required) {
				throw new IllegalArgumentException("Expected exactly one '" + tagName + "' node in xml request: " + body);
			}
		} else {
			result = (Element) nodeList.item(0);
		}
		return result;
	}
}
