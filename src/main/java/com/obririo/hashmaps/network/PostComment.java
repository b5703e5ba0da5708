/*
 * Posts a comment on a tag, sending the tag id, the tag source's user id and the comment text as
 * the JSON body to the add-comment endpoint. When the response arrives, onPostExecute replaces the
 * raw JSON with its CommentId value before the delegate receives it.
 */
package com.obririo.hashmaps.network;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Comment;
import com.obririo.hashmaps.model.HashTag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post comment to a user story.
 */
public class PostComment extends NetworkPostJsonRequestAsync {

    // current tag
    private HashTag mTag;
    private Comment mComment;

    // constructor
    public PostComment(HashTag tag, Comment comment, AsyncResponse delegate) {
        super(delegate);
        mTag = tag;
        mComment = comment;
    }

    protected String getUrl() {
        return NetworkConstants.POST_COMMENT_URL_FORMAT;
    }

    protected JSONObject getData() {
        JSONObject data = null;

        try {
            data = new JSONObject();
            // Any exception here (for example a null mTag.source) discards the whole body. getData
            // then returns null, and the base class posts an empty body instead.
            data.put("TagId", mTag.id);
            data.put("SourceUid", mTag.source.userID);
            data.put("Comment", mComment.text);
        } catch (Exception e) {
            data = null;
            Instrumentation.LogException(e);
        }
        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        // convert to comment ID
        if (result != null) {
            try {
                JSONObject object = new JSONObject(result);
                // optString returns "" when CommentId is missing, so the delegate gets an empty
                // string rather than null. If the response is not JSON, the exception is logged
                // and the raw response string is passed on unchanged.
                result = object.optString("CommentId");
            } catch (JSONException e) {
                Instrumentation.LogException(e);
            }
        }

        super.onPostExecute(result);
    }
}
