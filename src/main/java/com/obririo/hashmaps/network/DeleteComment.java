/*
 * Sends a DELETE request for one comment, building the URL from the comment's id and tag id.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.model.Comment;

/**
 * Delete a comment for a specified tag.
 */
public class DeleteComment extends NetworkDeleteRequestAsync {

    private Comment mComment;

    public DeleteComment(Comment currentComment, AsyncResponse delegate) {
        super(delegate);
        mComment = currentComment;
    }

    @Override
    protected String getUrl() {
        // The format constant takes the comment id first and the tag id second, in that order.
        return String.format(NetworkConstants.DEFAULT_LOCALE,
                NetworkConstants.DELETE_COMMENT_URL,
                mComment.id, mComment.tagId);
    }
}
