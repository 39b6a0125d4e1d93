/*
 * Integer codes for the communication package, in four groups: package types (request 1, response
 * 2), data kinds (command 0, data 1), service identifiers 1 to 5, and error codes 0 to 8.
 */
package com.baidu.carlife.platform.communication;

public class CLConstants {
	public final static int CLPACKAGE_DEFAULT_VALUE = 0;
	/**
	 * Request and response are 1 and 2, so the default value 0 matches neither package type.
	 */
	public final static int CLPACKAGE_TYPE_REQUEST = 1;
	public final static int CLPACKAGE_TYPE_RESPONSE = 2;
	public final static int CLPACKAGE_DATA_TYPE_CMD = 0;
	public final static int CLPACKAGE_DATA_TYPE_DATA = 1;
	public final static int CLPACKAGE_SERVICE_HEART_BEAT = 1;
	public final static int CLPACKAGE_SERVICE_GET_SONG_LIST = 2;
	public final static int CLPACKAGE_SERVICE_GET_SONG = 3;
	public final static int CLPACKAGE_SERVICE_SONG_DATA = 4;
	public final static int CLPACKAGE_SERVICE_GET_ALBUM_LIST = 5;
	/**
	 * Values repeat across groups (1 is both a request type and the heart-beat service), so a
	 * number alone does not say which group it belongs to.
	 */
	public final static int ERROR_NONE = 0;
	public final static int ERROR_UNSUPPORT_API = 1;
	public final static int ERROR_UNKNOWN = 2;
	public final static int ERROR_NO_PERMISSION = 3;
	public final static int ERROR_SERVER_ERROR = 4;
	public final static int ERROR_SOCKET_SERVER_FAILED = 5;
	public final static int ERROR_SOCKET_SEND_DATA_FAILED = 6;
	public final static int ERROR_SERVICE_DISCONNECTED = 7;
	public final static int ERROR_VERSION_TOO_LOW = 8;
}
