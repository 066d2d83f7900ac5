package net.calvaren.manhealth.model.qa;

/**
 * A question with its answer. Only built locally; no wire names are defined for it.
 */
public class RelatedQuestionRecord {

	private String content;

	private String reply;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	@Override
	public String toString() {
		return "RelatedQuestionRecord{" +
				"content='" + content + '\'' +
				", reply='" + reply + '\'' +
				'}';
	}
}
