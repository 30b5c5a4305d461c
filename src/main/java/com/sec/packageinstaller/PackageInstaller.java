/*
 * Installs packages through PackageManager methods found by reflection, and hands each observer
 * result to a Handler so the callback runs on the thread that built this object. The constructor
 * looks up the methods. installFromUri invokes installPackage with this object's install observer.
 * That observer writes the package name and return code into shared fields, then posts a message
 * whose handler calls InstallCallback.onInstalled.
 */
package com.sec.packageinstaller;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PackageInstaller {
	private InstallCallback installCallback;
	private DeleteCallback deleteCallback;

	/**
	 * Written by the observers just before posting; a callback reads them to learn which package
	 * finished and its result code.
	 */
	String packageName;
	int returnCode;

	private Method installPackageMethod;
	private Method installExistingPackageMethod;
	private Method deletePackageMethod;

	public final int installFlags = 2;
	private PackageManager packageManager;

	private PackageInstallObserver installObserver;
	private PackageDeleteObserver deleteObserver;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the installer
	 * must be built on a thread that has a Looper.
	 */
	private Handler installHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			// Reached only through packageInstalled, which posts only while a callback is set.
			installCallback.onInstalled();
		}
	};

	private Handler deleteHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			super.handleMessage(message);
			if (deleteCallback != null) {
				// DeleteCallback declares no method, so nothing is notified here.
			}
		}
	};

	public PackageInstaller(Context context) throws SecurityException,
			NoSuchMethodException {

		installObserver = new PackageInstallObserver();
		deleteObserver = new PackageDeleteObserver();

		packageManager = context.getPackageManager();

		Class[] installPackageParameter = { Uri.class,
				IPackageInstallObserver.class, int.class, String.class, };

		// A missing installPackage throws NoSuchMethodException and fails construction; the two
		// lookups below may fail and are then left null.
		installPackageMethod = packageManager.getClass().getMethod(
				"installPackage", installPackageParameter);

		try {
		Class[] installExistingPackageParameter = { String.class };

			installExistingPackageMethod = packageManager.getClass().getMethod(
					"installExistingPackage", installExistingPackageParameter);
		} catch (NoSuchMethodException e) {
			installExistingPackageMethod = null;
		}

		try {
			Class[] deletePackageParameter = { String.class,
					IPackageDeleteObserver.class, int.class };

			deletePackageMethod = packageManager.getClass().getMethod(
					"deletePackage", deletePackageParameter);
		} catch (NoSuchMethodException e) {
			deletePackageMethod = null;
		}
	}

	public final void setInstallCallback(InstallCallback callback) {
		installCallback = callback;
	}

	public final void installFromUri(Uri uri) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Reflection errors and exceptions thrown inside installPackage reach the caller, wrapped
		// as InvocationTargetException.
		installPackageMethod.invoke(packageManager, uri, installObserver,
				installFlags, null);
	}

	final class PackageInstallObserver extends IPackageInstallObserver.Stub {

		public final void packageInstalled(String packageName, int returnCode)
				throws RemoteException {
			// This runs on a binder thread. The result goes into the fields before the message is
			// posted, and is dropped when no callback is set.
			if (installCallback != null) {
				PackageInstaller.this.packageName = packageName;
				PackageInstaller.this.returnCode = returnCode;
				Message message = installHandler.obtainMessage();
				installHandler.sendMessage(message);
			}

		}

	}

	final class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

		@Override
		public final void packageDeleted(String packageName, int returnCode)
				throws RemoteException {
			// Same relay as installs, but deleteHandler notifies nothing.
			if (deleteCallback != null) {
				PackageInstaller.this.packageName = packageName;
				PackageInstaller.this.returnCode = returnCode;
				Message message = deleteHandler.obtainMessage();
				deleteHandler.sendMessage(message);
			}
		}

	}

}
