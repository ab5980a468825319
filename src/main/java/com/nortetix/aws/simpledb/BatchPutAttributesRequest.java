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

/**
 * Simple wrapper for creating and submitting a BatchPutAttributesRequest. A given batch of items and attributes
 * must be submitted across 4 separate method calls in the following sequence:
 * <ol>
 * <li>new BatchPutAttributesRequest(...) // init</li>
 * <li>addItem(String itemName)</li>
 * <li>addAttribute(String name, String value) OR setAttribute(String name, String value)</li>
 * <li>call()</li>
 * </ol>
 *
 * You can call addAttribute() or setAttribute() as many times as you need before calling addItem() to signal a new grouping
 * of Name/Value pairs for the next item. This code limits each batch to 25 items; full batches are sent from a thread pool.
 */
public class BatchPutAttributesRequest {

    private final static Logger log = Logger.getLogger(BatchPutAttributesRequest.class.getName());

    private final Signer signer;
    private final boolean encrypt;
    private final String domain;
    private final ExecutorService sendingThreads;
    private final List<Future<Void>> waitingBatches = new LinkedList<>();

    private Region region = null;
    private SingleBatchPutAttributesRequest currentBatch;

    /**
     * threadCount caps how many full batches are sent at once. Each instance is single-use because
     * call() shuts the pool down.
     */
    public BatchPutAttributesRequest(@NotNull Signer signer, boolean encrypt, String domain, int threadCount) {
        this.signer = signer;
        this.encrypt = encrypt;
        this.domain = domain;
        this.sendingThreads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("SimpleDB batch writer"));

        initializeCurrentBatch();
    }

    public void setRegion(Region region) {
        this.region = region;
        // The current batch was created before the region was known, so it is updated here. Later
        // batches get the region from initializeCurrentBatch.
        currentBatch.setRegion(region);
    }

    /**
     * Adds a new Item Name to the batch. If the current batch already has 25 items, then the
     * current batch is immediately submitted and a new batch started.
     * @param itemName
     * @return
     */
    public BatchPutAttributesRequest addItem(String itemName) {
        // Check if we already have the limit of 25 items in this batch;
        // if so, submit this batch and start a fresh one. We do this after the provision of 25 items is reached
        // and not before in order to ensure that the call() method doesn't need to do this check at the end
        // of the provision of the last batch of items; otherwise, we'd always get a gratuitous extra call to
        // initializeCurrentBatch().
        if (currentBatch.isFull()) {
            // Captured in a final local because currentBatch is replaced just below.
            final SingleBatchPutAttributesRequest batchToSend = currentBatch;
            waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    batchToSend.call();
                    return null;
                }
            }));
            initializeCurrentBatch();
        }

        // Items go into the fresh batch when the old one was full. Attributes added next attach to
        // this item.
        currentBatch.addItem(itemName);
        return this;
    }

    /**
     * Calls current batch's setAttribute() method. Convenience passthrough to make method chaining
     * from this object easier. Not thread safe, because there is no guarantee with a thread
     * pool that the order over HTTP will match the order in which these attributes will get added.
     * If multiple threads need to add multiple sets of the same attributes, they should create their own
     * BatchPutAttributesRequest objects, populate, and send.
     * @param name
     * @param value
     * @return
     */
    public BatchPutAttributesRequest setAttribute(String name, String value) {
        currentBatch.setAttribute(name, value);
        return this;
    }

    /**
     * Same as setAttribute(), but without the AWS-native "Replace=true" requirement. See
     * setAttribute() warnings about concurrent use.
     * @param name
     * @param value
     * @return
     */
    public BatchPutAttributesRequest addAttribute(String name, String value) {
        currentBatch.addAttribute(name, value);
        return this;
    }

    public void call() throws IOException {
        // Sends the last, possibly partial, batch. If no item was ever added it holds none and
        // sends no request.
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
                // An interrupt is remembered and the wait repeated, so no batch is still running
                // when call() returns.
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
                log.log(Level.SEVERE, "Batch put operation failed! Proceeding with other batches normally.", e);
                if (failure == null) failure = e.getCause();
            }

            // Restores the interrupt only after this future has completed.
            if (wasInterrupted) {
                Thread.currentThread().interrupt(); // re-set interruption status if the future.get() calls set it to false
            }
        }

        // The pool accepts no new tasks after this, so a later full batch could not be submitted.
        sendingThreads.shutdown();
        if (failure != null) {
            throw ExceptionCoreUtils.rethrowUnchecked(failure);
        }
    }

    private void initializeCurrentBatch() {
        currentBatch = new SingleBatchPutAttributesRequest(signer, encrypt, domain);
        currentBatch.setRegion(region);
    }

    /**
     * One BatchPutAttributes request. Items are numbered from 1, and each item's attributes from
     * 1; the second attribute of the fourth item becomes "Item.4.Attribute.2.Name".
     */
    private static class SingleBatchPutAttributesRequest extends SimpleDbRequest {
        private static final int ITEMS_PER_BATCH = 25;

        private int itemIndex = 0;
        private int attributeIndex = 0;

        public SingleBatchPutAttributesRequest(@NotNull Signer signer, boolean encrypt, String domainName) {
            super(signer, encrypt);
            setQueryParam("Action", "BatchPutAttributes");
            setQueryParam("DomainName", domainName);
        }

        boolean isFull() {
            return itemIndex == ITEMS_PER_BATCH;
        }


        public void call() throws IOException {
            // An empty batch sends no request.
            if (itemIndex > 0) {
                log.fine("Sending batch with " + itemIndex + " items from thread " + Thread.currentThread().getName());
                validate(sendWithRetry());
            }
        }

        public void addItem(String itemName) {
            if (itemIndex == ITEMS_PER_BATCH)
                throw new IllegalStateException("BatchPutAttributesRequest already has " + itemIndex + " items; cannot hold any more.");

            itemIndex++;
            // Restarts attribute numbering for the new item.
            attributeIndex = 0;

            setQueryParam("Item." + itemIndex + ".ItemName", itemName);
        }

        /**
         * Adds an attribute to the current item. If the item already has an attribute with this
         * attribute name, the pre-existing value (or values, if there are more than one) are deleted
         * and the single value specified here is used as the single value of the attribute.
         * @param name
         * @param value
         */
        public void setAttribute(String name, String value) {
            addAttribute(name, value);
            // Uses the index addAttribute just assigned, so Replace marks that same attribute.
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Replace", "true");
        }

        /**
         * Adds an attribute to the current item without deleting any pre-existing attributes,
         * regardless of whether an attribute with the same name might already exist.
         * @param name
         * @param value
         */
        public void addAttribute(String name, String value) {
            attributeIndex++;
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Name", name);
            // The name goes in the query string, while the value goes in the POST body.
            setPostParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Value", value);
        }
    }
}
