/*
 * Checked exception for app failures that can carry a connection-library DTError alongside the
 * usual message and cause, read back through getDtError.
 */
package com.zalrodor.catchapp.exceptions;

import com.zalrodor.connectionlib.enums.DTError;

public class CatchAppException extends Exception {
	/**
	 * Constructors without a DTError argument leave this default in place, so getDtError returns
	 * null only if a caller passes null.
	 */
	private DTError dtError = DTError.LastFakeDTError;

	public CatchAppException(String detailMessage) {
		super(detailMessage);
	}
	public CatchAppException(String detailMessage, DTError dtError) {
		super(detailMessage);
		this.dtError = dtError;
	}
	public CatchAppException(DTError dtError) {
		super("");
		this.dtError = dtError;
	}
	public CatchAppException(String message, Throwable cause) {
		super(message, cause);
	}
	public CatchAppException(String message, Throwable cause, DTError dtError) {
		super(message, cause);
		this.dtError = dtError;
	}
	public CatchAppException(Throwable cause) {
		super(null, cause);
	}

	public DTError getDtError()
	{
		return dtError;
	}
}
