/*
 * POSTs an abuse report for a single comment to a fixed endpoint, sending only the comment's id in
 * a small JSON body.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Comment;

import org.json.JSONObject;

/**
 * Sends flag comment request for abuse reporting.
 */
public class FlagComment extends NetworkPostJsonRequestAsync {

    private Comment mComment;

    public FlagComment(Comment comment, AsyncResponse delegate) {
        super(delegate);
        mComment = comment;
    }

    @Override
    protected String getUrl() {
        return NetworkConstants.FLAG_COMMENT_URL;
    }

    @Override
    protected JSONObject getData() {
        // On a put failure the error is logged and null is returned rather than a half-built body.
        JSONObject comment = null;

        try {
            comment = new JSONObject();
            comment.put("CommentId", mComment.id);
        } catch (Exception e) {
            Instrumentation.LogException(e);
            comment = null;
        }

        return comment;
    }
}
