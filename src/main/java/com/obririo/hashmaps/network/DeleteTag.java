/*
 * Sends a DELETE request for a whole tag, identified by the tag's id in the URL.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.HashTag;

/**
 * Delete the specified tag.
 */
public class DeleteTag extends NetworkDeleteRequestAsync {
    private HashTag mTag = null;

    public DeleteTag(HashTag tag, AsyncResponse delegate) {
        super(delegate);
        mTag = tag;
    }

    @Override
    protected String getUrl() {
        // mTag must be non-null here, since its id is read when the URL is built.
        return String.format(NetworkConstants.DEFAULT_LOCALE, NetworkConstants.DELETE_TAG_URL, mTag.id);
    }
}
