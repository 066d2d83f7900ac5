/*
 * Shows the user's posture tasks in a grid. The list is requested from PostureService each time
 * the activity starts, and refresh handles the POSTURE_TASK_LIST result by parsing it into
 * UserPostureTask objects for the inner adapter. The adapter draws each cell's icon, lock and
 * finished state; a tap on a cell either opens PostureDetailActivity for a result or shows an
 * unlock tip. When the detail screen returns, onActivityResult updates that task's status in the
 * adapter's list, may unlock the following task, and redraws the grid. The nav bar's right button
 * opens the medal screen.
 */
package net.calvaren.manhealth.ui.posture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.posture.UserPostureTask;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.PostureService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class PostureActivity extends CommonLoadingActivity implements
		NavInfo.OnClickRight {

	private GridView gvPosture;
	private PostureGridAdapter adapterPosture;
	private LinearLayout layoutContent;

	@Override
	protected String tag() {
		return PostureActivity.class.getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posture);
		initView();
	}

	private void initView() {
		NavInfo.initNav(this, null,
				getResources().getString(R.string.title_posture),
				getResources().getString(R.string.back),
				R.drawable.ic_back,
				getResources().getString(R.string.posture_medal), 0, this, this);
		layoutContent = (LinearLayout) findViewById(R.id.content_layout);
		// Content stays hidden until refresh has parsed a list successfully.
		layoutContent.setVisibility(View.GONE);
		
		initLoadingAndFailed();
		adapterPosture = new PostureGridAdapter(this);
		gvPosture = (GridView) findViewById(R.id.posture_gv);
		gvPosture.setAdapter(adapterPosture);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Because the request starts in onStart, the list is fetched again whenever the activity
		// becomes visible, not only when it is first created.
		PostureService.getInstance().startGetPostureList(tag());
	}


	@Override
	public boolean refresh(int taskTypeId, Map<String, Object> params) {
		switch (taskTypeId) {
		case TaskType.POSTURE_TASK_LIST: {
			// The loading bar is hidden for any response, successful or not.
			pbarLoading.setVisibility(View.GONE);
			// Both keys must be present; a missing params map or key shows the failed layout
			// instead.
			if (params != null && params.get("api-resp-result") != null
					&& params.get("task") != null) {
				ApiResponseResult apr = (ApiResponseResult) params
						.get("api-resp-result");
				// A result code other than 0, or data without a tasks entry, leaves both the
				// content and the failed layouts hidden.
				if (apr.getResult() == 0 && apr.getData() != null
						&& apr.getData().containsKey("tasks")) {
					// The untyped tasks value is serialized back to JSON and parsed with a
					// TypeToken, so Gson builds a List of UserPostureTask rather than generic
					// values.
					String jsonPostureList = gson
							.toJson(apr.getData().get("tasks"));
					List<UserPostureTask> lstUserPosture =
							gson.fromJson(jsonPostureList,
									new TypeToken<List<UserPostureTask>>() {
									}.getType());
					adapterPosture.setTasks(lstUserPosture);
					adapterPosture.notifyDataSetChanged();
					layoutContent.setVisibility(View.VISIBLE);
				}
			} else {
				Log.w(tag(), "can not receive response!!!");
				layoutFailed.setVisibility(View.VISIBLE);
			}
		}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void clickNavRight() {
		Intent intent = new Intent();
		intent.setClass(this, PostureMedalActivity.class);
		startActivity(intent);
	}

	public class PostureGridAdapter extends BaseAdapter {
		/**
		 * onActivityResult shares this list and edits its task objects in place before calling
		 * notifyDataSetChanged.
		 */
		private List<UserPostureTask> tasks;
		private Context context;

		public PostureGridAdapter(Context context) {
			this.context = context;
		}

		public void setTasks(List<UserPostureTask> tasks) {
			this.tasks = tasks;
		}

		@Override
		public int getCount() {
			return tasks == null ? 0 : tasks.size();
		}

		/**
		 * Looks a task up by its id, not by its grid position, with a linear scan; returns null
		 * when the list is unset or no id matches.
		 */
		public UserPostureTask getTask(int taskId) {
			if (tasks != null)
				for (UserPostureTask task : tasks)
					if (task.getId() == taskId)
						return task;
			return null;
		}

		@Override
		public Object getItem(int position) {
			// position is assumed to be inside the list; the null check only covers a list that
			// has not been set yet.
			return tasks == null ? null : tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.posture_item, parent, false);
				convertView.setTag(position);
			}

			final View layoutUnlock = convertView
					.findViewById(R.id.unlock_layout);
			final View layoutLock = convertView.findViewById(R.id.lock_layout);
			final View layoutShadow = convertView
					.findViewById(R.id.shadow_layout);

			final ImageView ivIcon = (ImageView) convertView
					.findViewById(R.id.icon_iv);
			TextView tvFinish = (TextView) convertView
					.findViewById(R.id.finish_tv);

			UserPostureTask upt = (UserPostureTask) getItem(position);
			if (upt != null) {
				// The trimmed icon name is written back to the model; an empty name skips loading,
				// so the ImageView keeps whatever image it already held.
				upt.setIcon(upt.getIcon().trim());
				if (upt.getIcon().length() > 0)
					ImageLoader.getInstance().displayImage(
							FileService.getInstance().getRemoteUrl("posture",
									upt.getIcon()), ivIcon,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									Log.d(tag(),
											"onLoadingStarted - " + imageUri);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									Log.d(tag(),
											"onLoadingFailed - " + imageUri);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Log.d(tag(), "onLoadingComplete - "
											+ imageUri);
									if (view != null
											&& view.getTag() == Integer
													.valueOf(position))
										((ImageView) view)
												.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									Log.d(tag(), "onLoadingCancelled - "
											+ imageUri);
								}
							});

				// 锁定、未锁定状态
				if (upt.getLock() == 1) {
					// A lock value of 1 shows the unlock layout and hides the lock layout; every
					// other value shows the lock layout.
					layoutUnlock.setVisibility(View.VISIBLE);
					layoutLock.setVisibility(View.GONE);
				} else {
					layoutUnlock.setVisibility(View.GONE);
					layoutLock.setVisibility(View.VISIBLE);
				}

				// Status 0 or -1 hides the shadow and the finish label, and 1 shows them; any
				// other status leaves their visibility as the recycled view had it.
				if (upt.getStatus() == 0 || upt.getStatus() == -1) {
					layoutShadow.setVisibility(View.GONE);
					tvFinish.setVisibility(View.GONE);
				} else if (upt.getStatus() == 1) {
					layoutShadow.setVisibility(View.VISIBLE);
					tvFinish.setVisibility(View.VISIBLE);
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UserPostureTask postureTask =
								(UserPostureTask) adapterPosture
										.getItem(position);
						if (postureTask != null) {
							// The tap re-reads the item at click time, so it sees lock changes
							// made by onActivityResult; any lock above 0 opens the detail screen,
							// and 0 or below shows the unlock tip.
							if (postureTask.getLock() > 0) {
								Intent intentPostureDetail = new Intent();
								intentPostureDetail.setClass(
										PostureActivity.this,
										PostureDetailActivity.class);
								intentPostureDetail.putExtra("posture",
										postureTask);
								// REQ_CODE is what onActivityResult matches.
								startActivityForResult(intentPostureDetail,
										PostureDetailActivity.REQ_CODE);
							} else {
								new AlertDialog.Builder(context)
										.setMessage(
												R.string.tip_posture_unlock)
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create().show();
							}

						}
					}
				});
			}

			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PostureDetailActivity.REQ_CODE && resultCode == RESULT_OK
				&& data != null) {
			// Each extra defaults to -1 when absent, so a missing task_id finds no task unless one
			// has id -1.
			int taskId = data.getIntExtra("task_id", -1);
			int taskStatus = data.getIntExtra("status", -1);
			int nextTask = data.getIntExtra("next_task", -1);
			UserPostureTask postureTask = adapterPosture.getTask(taskId);
			if (postureTask != null) {
				// Ids are assumed to be consecutive: after task 3 reports next_task 1, the task
				// with id 4 gets lock 1, which the grid shows as unlocked and the click handler
				// lets open.
				if (nextTask == 1) {
					UserPostureTask nextPostureTask = adapterPosture
							.getTask(taskId + 1);
					if (nextPostureTask != null)
						nextPostureTask.setLock(1);
				}
				// The status is set on the existing object, and notifyDataSetChanged redraws the
				// cells from it.
				postureTask.setStatus(taskStatus);
				adapterPosture.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
