/*
 * Pairs a post message with whether it is sent on an open stream or off-stream.
 */
package com.dortevan.upa.framework.events;

import com.dortevan.upa.fdm.messages.PostMessage;

public class PostInfo {

	/**
	 * Says whether the post is sent over an existing stream or on its own.
	 */
	public enum PostType {
		ON_STREAM_POST,
		OFF_STREAM_POST
	}

	private PostType postType;
	private PostMessage postMessage;

	public PostInfo(PostType postType, PostMessage postMessage){
		this.postType = postType;
		this.postMessage = postMessage;
	}

	public PostType getPostType() {
		return postType;
	}

	public void setPostType(PostType postType) {
		this.postType = postType;
	}

	public PostMessage getPostMessage() {
		return postMessage;
	}

	public void setPostMessage(PostMessage postMessage) {
		this.postMessage = postMessage;
	}
}
