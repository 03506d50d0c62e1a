/*
 * Mutable holder that groups an index reader with its buffer size, a reference counter and a
 * client id, each read and written through plain getters and setters.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	IRandomAccessReader indexFilePtr = null;
	/**
	 * Defaults to 16*1024 = 16384 until setIndexBufferSize changes it.
	 */
	int indexBufferSize = 16*1024;
	int indexRefCount = 0;
	int clientId = 0;
		
	public IRandomAccessReader getIndexFilePtr() {
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr) {
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount() {
		return indexRefCount;
	}

	public void setIndexRefCount(int indexRefCount) {
		this.indexRefCount = indexRefCount;
	}

	/**
	 * Pre-increment returns the updated count, so the first call from the initial zero returns 1.
	 */
	public int incIndexRefCount() {
		return ++indexRefCount;
	}

	public int getIndexBufferSize() {
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize) {
		this.indexBufferSize = indexBufferSize;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
}
