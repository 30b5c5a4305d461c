/*
 * Mutable holder for one provider row, with a getter and setter for every field and no checks.
 * StorageProviderDatabase fills it from a cursor in fillProvider and turns it back into column
 * values in toContentValues. An id of 0, the default, marks an object not yet inserted, and
 * saveProvider relies on that. toString shows only the name key, the login flag and both version
 * strings, as printed in the database's trace logs.
 */
package com.bridatix.asp.services;

public final class StorageProviderInfo
{
	/**
	 * Row id in the providers table; 0 until insertProvider or fillProvider sets it.
	 */
	private int id;
	
	/**
	 * Stored in the UNIQUE nameKey column, so two saved providers cannot share it.
	 */
	private String nameKey;
	/**
	 * Lookup key for findBySpName; not unique in the table.
	 */
	private String spName;
	/**
	 * Written on save but not read back by fillProvider, so it is null on objects loaded from the
	 * database.
	 */
	private String typeKey;
    private String main;
    private String location;
    private String jarname;
    private String md5sum;
    private String smallIcon;
    private String smallIconWhiteTheme;
    private String smallIconBlackTheme;
    private String largeIcon;
    private String middleIcon;
    private String logoIcon;
    /**
     * Stored in loginStatus as 1 or 0; selects between findLoggedInProviders and
     * findLoggedOutProviders.
     */
    private boolean loggedIn;
    private boolean oAuth;
    private int apiOnServer;
    private int apiOnDevice;
    private String versionOnServer;
    private String versionOnDevice;
    private String country;
    /**
     * Set explicitly to false, which is also the default; stored as 1 or 0 in supportsSignup.
     */
    private boolean supportsSignup = false;
    /**
     * Kept as a long in an INTEGER column; reads as 0 when the column is NULL.
     */
    private long filesize;
	/**
	 * Stored in the sort_key column, through setSortKey and getSortKey.
	 */
	private int sortKeyValue;
	/**
	 * Stored in is_forbidden; true hides the provider from hasVisibleProviders and
	 * findLoggedOutProviders, but not from findAllProviders or findLoggedInProviders.
	 */
	private boolean forbidden = false;

	public final int getId()
	{
		return id;
	}
	
	/**
	 * A nonzero id makes saveProvider update that row instead of inserting a new one.
	 */
	public final void setId(int id)
	{
		this.id = id;
	}

	public final boolean isOAuth() {
		return oAuth;
	}

	public final void setOAuth(boolean oAuth) {
		this.oAuth = oAuth;
	}

	public final boolean isLoggedIn()
	{
		return this.loggedIn;
	}
	
	public final void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}
	
	public final String getNameKey()
	{
		return nameKey;
	}
	
	public final void setNameKey(String nameKey)
	{
		this.nameKey = nameKey;
	}
	
	public final String getSpName()
	{
		return spName;
	}
	
	public final void setSpName(String spName)
	{
		this.spName = spName;
	}
	
	public final String getTypeKey()
	{
		return typeKey;
	}
	
	public final void setTypeKey(String typeKey)
	{
		this.typeKey = typeKey;
	}
	
	public final String getMain()
	{
		return main;
	}
	
	public final void setMain(String main)
	{
		this.main = main;
	}
	
	public final String getLocation()
	{
		return location;
	}
	
	public final void setLocation(String location)
	{
		this.location = location;
	}
	
	public final String getJarname()
	{
		return jarname;
	}
	
	public final void setJarname(String jarname)
	{
		this.jarname = jarname;
	}
	
	public final String getMd5sum()
	{
		return md5sum;
	}
	
	public final void setMd5sum(String md5sum)
	{
		this.md5sum = md5sum;
	}
	
	public final long getFilesize()
	{
		return filesize;
	}
	
	public final void setFilesize(long filesize)
	{
		this.filesize = filesize;
	}
	
	public final String getVersionOnServer()
	{
		return versionOnServer;
	}

	public final void setVersionOnServer(String versionOnServer)
	{
		this.versionOnServer = versionOnServer;
	}

	public final String getVersionOnDevice()
	{
		return versionOnDevice;
	}

	public final void setVersionOnDevice(String versionOnDevice)
	{
		this.versionOnDevice = versionOnDevice;
	}

    public final boolean isSupportsSignup()
    {
        return supportsSignup;
    }

    public final void setSupportsSignup(boolean supportsSignup)
    {
        this.supportsSignup = supportsSignup;
    }

	public final void setCountry(String country) {
		this.country = country;
	}

	public final String getCountry() {
		return country;
	}

	/**
	 * Leaves out icons, paths, md5sum and the id; the find methods print this in their trace logs.
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("StorageProviderInfo [");
		sb.append("name: ").append(this.nameKey);
		sb.append(", isLoggedIn: ").append(this.loggedIn);
		sb.append(", localVersion: ").append(this.versionOnDevice);
		sb.append(", serverVersion: ").append(this.versionOnServer);
		sb.append("]");
		return sb.toString();
	}

	public final void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public final String getSmallIcon() {
		return smallIcon;
	}

	public final String getSmallIconWhiteTheme() {
		return this.smallIconWhiteTheme;
	}

	public final void setSmallIconWhiteTheme(String smallIconWhiteTheme) {
		this.smallIconWhiteTheme = smallIconWhiteTheme;
	}

	public final String getSmallIconBlackTheme() {
		return this.smallIconBlackTheme;
	}

	public final void setSmallIconBlackTheme(String smallIconBlackTheme) {
		this.smallIconBlackTheme = smallIconBlackTheme;
	}

	public final void setMiddleIcon(String middleIcon) {
		this.middleIcon = middleIcon;
	}

	public final String getMiddleIcon() {
		return middleIcon;
	}

	public final void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}

	public final String getLargeIcon() {
		return largeIcon;
	}

	public final void setLogoIcon(String logoIcon) {
		this.logoIcon = logoIcon;
	}

	public final String getLogoIcon() {
		return logoIcon;
	}

	public final int getApiOnDevice() {
		return apiOnDevice;
	}

	public final void setApiOnDevice(int apiOnDevice) {
		this.apiOnDevice = apiOnDevice;
	}

	public final int getApiOnServer() {
		return apiOnServer;
	}

	public final void setApiOnServer(int apiOnServer) {
		this.apiOnServer = apiOnServer;
	}

	public final void setSortKey(int sort_key) {
		this.sortKeyValue = sort_key;
	}

	public final int getSortKey() {
		return sortKeyValue;
	}

	public final boolean isForbidden() {
		return forbidden;
	}

	public final void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

}
