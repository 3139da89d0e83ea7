/*
 * Buffers Comics and writes them to ComicsStorage through putAll once batchSize of them are
 * queued, so callers need a final flush to write the rest. If putAll throws, the batch is kept and
 * the next flush tries it again.
 */
package com.dorvifen.storage;

import com.dorvifen.data.Comics;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Batch put operation.
 */
public class ComicesBatchPut {
	private final ComicsStorage storage;
	private final int batchSize;
	private final ArrayList<Comics> batch;

	public ComicesBatchPut(ComicsStorage storage, int batchSize) {
		this.storage = storage;
		this.batchSize = batchSize;
		batch = new ArrayList<Comics>(batchSize);
	}

	public void put(Comics comics) throws IOException {
		batch.add(comics);
		if (batch.size() >= batchSize) {
			flush();
		}
	}

	public void flush() throws IOException {
		storage.putAll(batch);
		batch.clear();
	}
}
