package com.nortetix.aws.lambda;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.data.ChunkedSpliterator;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements HTTP GET /2015-03-31/functions/{FunctionName}/versions
 * It returns a list of all the versions of a function.
 */
public class ListVersionsByFunction extends LambdaRequest<ListVersionsByFunction> {
    /**
     * Built once in the constructor, so it uses the region in effect at construction.
     */
    private final URL endpointUrl;

    public ListVersionsByFunction(@Nullable Signer signer, @NotNull String functionName) {
        super(signer);
        try {
            this.endpointUrl = new URL("https", "lambda." + getRegion().code + ".amazonaws.com", IOUtils.urlEncoded("/2015-03-31/functions/%s/versions", functionName));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a lazy serial stream of function versions, fetched page by page
     * using the NextMarker token of each response.
     */
    @Override
    public Stream<Map<String, ?>> call() throws IOException {
        // Called once per page. The first call gets a null token, so no Marker is set. Later
        // tokens overwrite Marker on this same request object.
        ChunkedSpliterator<Map<String, ?>, String> spliterator = new ChunkedSpliterator<>(token -> {
            if(token != null) {
                setQueryParam("Marker", token);
            }
            try {
                // Calls _send directly, not sendAndValidate; an error answer is thrown, not read as a page.
                AwsResult awsResult = _send(null);
                awsResult.validate();
                Map<String, ?> map = AwsRequest.objectMapper.readValue(awsResult.getResponseAsString(), Map.class);
                Collection<Map<String, ?>> versions = (Collection<Map<String, ?>>) map.get("Versions");
                String nextMarker = (String) map.get("NextMarker");
                return new ChunkedSpliterator.Chunk<>(new ArrayList<>(versions), nextMarker);
            } catch (IOException e) {
                // The lambda cannot throw checked exceptions. IOExceptions therefore show up as
                // RuntimeException while the stream is consumed, not from call().
                throw new RuntimeException(e);
            }
        });
        // false makes the stream sequential, which matches pages being fetched one after another.
        return StreamSupport.stream(spliterator, false);
    }

    @Override
    protected URL getEndpointUrl() throws MalformedURLException {
        return endpointUrl;
    }
}
