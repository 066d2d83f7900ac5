package net.calvaren.manhealth.model.posture;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A posture medal. Parsed from "medals" and "medal"; passed as the "medal" extra.
 */
public class UserPostureMedal implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("count")
	private int count;

	/**
	 * 1 to 5; also an index into R.array.posture_level.
	 */
	@Expose
	@SerializedName("level")
	private int level;

	/**
	 * Non-null means the medal has been earned. Parsed with the Gson's date format.
	 */
	@Expose
	@SerializedName("create_time")
	private Date createTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		return "UserPostureMedal{" +
				"name='" + name + '\'' +
				", count=" + count +
				", level=" + level +
				", createTime=" + createTime +
				'}';
	}
}
