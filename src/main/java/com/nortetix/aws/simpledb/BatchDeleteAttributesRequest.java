/*
 * Collects item deletions for one SimpleDB domain into BatchDeleteAttributes requests of at most
 * 25 items and sends them from a fixed thread pool. The outer class holds the batch being filled:
 * addItem hands a full batch to the pool and starts a new one, and the attribute methods apply to
 * the most recently added item. call() submits the last batch, waits for every submitted batch,
 * shuts the pool down and rethrows the first failure, so nothing can be added after it.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class BatchDeleteAttributesRequest {

    private final static Logger log = Logger.getLogger(BatchPutAttributesRequest.class.getName());

    private final Signer signer;
    private final boolean encrypt;
    private final String domain;
    private final ExecutorService sendingThreads;
    /**
     * Futures of every batch handed to the pool, in submission order; call() waits on them in that
     * order.
     */
    private final List<Future<Void>> waitingBatches = new LinkedList<>();

    /**
     * Kept so that each batch created later gets the same region; the first batch is built while
     * this is still null.
     */
    private Region region = null;
    private SingleBatchDeleteAttributesRequest currentBatch;

    public BatchDeleteAttributesRequest(@NotNull Signer signer, boolean encrypt, String domain, int threadCount) {
        this.signer = signer;
        this.encrypt = encrypt;
        this.domain = domain;
        this.sendingThreads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("SimpleDB batch deleter"));

        initializeCurrentBatch();
    }

    public void setRegion(Region region) {
        this.region = region;
        currentBatch.setRegion(region);
    }

    /**
     * A full batch is sent only when one more item arrives, so a batch that reaches exactly 25
     * items stays current and is sent by call(). Example: 60 items send two 25-item batches from
     * here and the last 10 from call().
     */
    public BatchDeleteAttributesRequest addItem(String itemName) {
        if (currentBatch.isFull()) {
            // Copied to a local because currentBatch is replaced right after submission, and the
            // task must send the old batch.
            final SingleBatchDeleteAttributesRequest batchToSend = currentBatch;
            waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    batchToSend.call();
                    return null;
                }
            }));
            initializeCurrentBatch();
        }

        currentBatch.addItem(itemName);
        return this;
    }

    public BatchDeleteAttributesRequest deleteAttribute(String name) {
        currentBatch.deleteAttribute(name);
        return this;
    }

    public BatchDeleteAttributesRequest deleteAttribute(String name, String value) {
        currentBatch.deleteAttributeValue(name, value);
        return this;
    }

    private void initializeCurrentBatch() {
        currentBatch = new SingleBatchDeleteAttributesRequest(signer, encrypt, domain);
        currentBatch.setRegion(region);
    }

    /**
     * The last batch is submitted even when empty, because its own call() sends nothing when it
     * holds no items.
     */
    public void call() throws IOException {
        waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                currentBatch.call();
                return null;
            }
        }));

        // Waits in submission order. A failed batch is logged and the others still run to the
        // end; call() then throws the first failure.
        Throwable failure = null;
        for (Future<Void> waitingBatch : waitingBatches) {
            boolean wasInterrupted = false;
            try {
                // Retries get() after an interrupt, since every batch must finish before the pool
                // is shut down; the interrupt is remembered and restored once this future is done.
                while (true) {
                    try {
                        waitingBatch.get();
                        break;
                    } catch (InterruptedException e) {
                        wasInterrupted = true;
                        log.log(Level.WARNING, "Processing thread was interrupted, but all SimpleDB batch operations must conclude first. Ignoring interruption.", e);
                    }
                }
            } catch (ExecutionException e) {
                log.log(Level.SEVERE, "Batch delete operation failed! Proceeding with other batches normally.", e);
                if (failure == null) failure = e.getCause();
            }

            if (wasInterrupted) {
                Thread.currentThread().interrupt(); // re-set interruption status if the future.get() calls set it to false
            }
        }

        // Lets the pool threads end; the executor rejects any further submissions after this.
        sendingThreads.shutdown();
        if (failure != null) {
            throw ExceptionCoreUtils.rethrowUnchecked(failure);
        }
    }

    private static class SingleBatchDeleteAttributesRequest extends SimpleDbRequest {
        /**
         * Once itemIndex reaches this, isFull() is true and addItem() throws
         * IllegalStateException.
         */
        private static final int ITEMS_PER_BATCH = 25;

        /**
         * itemIndex counts items and is used 1-based in parameter names; attributeIndex restarts
         * for each item, giving keys such as Item.3.Attribute.2.Name.
         */
        private int itemIndex = 0;
        private int attributeIndex = 0;

        public SingleBatchDeleteAttributesRequest(@NotNull Signer signer, boolean encrypt, String domainName) {
            super(signer, encrypt);
            setQueryParam("Action", "BatchDeleteAttributes");
            setQueryParam("DomainName", domainName);
        }

        boolean isFull() {
            return itemIndex == ITEMS_PER_BATCH;
        }

        public void call() throws IOException {
            if (itemIndex > 0) {
                log.info("Deleting batch with " + itemIndex + " items from domain '" + getParam("DomainName") + "' in thread " + Thread.currentThread().getName());
                validate(sendWithRetry());
            }
        }

        /**
         * Increments before use, so the first item is Item.1 and the 25th is Item.25.
         */
        public void addItem(String itemName) {
            if (itemIndex == ITEMS_PER_BATCH)
                throw new IllegalStateException("BatchDeleteAttributesRequest already has " + itemIndex + " items; cannot hold any more.");

            itemIndex++;
            attributeIndex = 0;

            setQueryParam("Item." + itemIndex + ".ItemName", itemName);
        }

        /**
         * Marks an attribute to be deleted.
         * @param name The name of the attribute
         */
        public void deleteAttribute(String name) {
            attributeIndex++;
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Name", name);
        }

        /**
         * Marks an attribute to be deleted, but only if its value matches the value provided.
         * @param name
         * @param value
         */
        public void deleteAttributeValue(String name, String value) {
            // Name and Value share the index that deleteAttribute just incremented, so both land
            // in the same Item.n.Attribute.m slot.
            deleteAttribute(name);
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Value", value);
        }
    }

}
