/*
 * Shows the second doctor tab. It follows the same flow as ExpertByDegreeFragment and inflates the
 * same fragment_expert_by_degree layout. onCreateView sets up the list, progress bar and failure
 * layout, then calls startGetDoctorList with 1 as its last argument where the other tab passes 2.
 * refresh later receives the MEDICAL_DOCTOR_LIST reply, parses its doctors entry and fills the
 * nested adapter, whose rows load avatars and open the consult or detail screens. Unlike the other
 * tab it does not override onCreate.
 */
package net.calvaren.manhealth.ui.doctor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.DoctorRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.utils.ImageUtil;

public class ExpertByTitleFragment extends CommonFragment {
	
	/**
	 * Gson reads and writes only fields carrying the Expose annotation; the same instance handles
	 * both steps of the doctors conversion in refresh.
	 */
	private static Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.setDateFormat("yyyy-MM-dd hh:mm:ss").create();

	// records
	private ExpertListAdapter adapterExpert;
	/**
	 * Starts hidden and appears only when the reply lacks params or api-resp-result.
	 */
	private LinearLayout layoutFailed;
	/**
	 * Starts hidden and is shown for any reply that carries a result, whatever its code.
	 */
	private ListView lvExpert;
	
	// loading
	private ProgressBar pbarLoading;
	
	@Override
	protected String tag() {
		// This name is both the log tag and the first argument of startGetDoctorList.
		return ExpertByTitleFragment.class.getName();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(tag(), "onCreateView");

		View v = inflater.inflate(R.layout.fragment_expert_by_degree, container,
				false);
		
		// Each view creation builds a new, empty adapter and sends a new list request.
		adapterExpert = new ExpertListAdapter(getActivity());
		lvExpert = (ListView)v.findViewById(R.id.expert_lv);
		lvExpert.setAdapter(adapterExpert);
		lvExpert.setVisibility(View.GONE);
		
		pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
		pbarLoading.setVisibility(View.VISIBLE);
		
		layoutFailed = (LinearLayout) v
				.findViewById(R.id.load_failed_layout);
		layoutFailed.setVisibility(View.GONE);
		
		// The request is the same as in the by-degree tab except for the final argument, 1 here
		// instead of 2.
		MainService.getInstance().startGetDoctorList(tag(), 100, 0, 1);
		
		return v;
	}
	
	@Override
	public boolean refresh(int taskTypeId, Map<String, Object> params) {
		Log.d(tag(), "refresh - task: " + taskTypeId);

		// Only MEDICAL_DOCTOR_LIST is handled; every call returns false.
		switch (taskTypeId) {
		case TaskType.MEDICAL_DOCTOR_LIST:
			// The progress bar goes away on every MEDICAL_DOCTOR_LIST reply, successful or not.
			pbarLoading.setVisibility(View.GONE);
			// Missing params or a missing api-resp-result shows the failure layout and keeps the
			// list hidden.
			if (params != null && params.get("api-resp-result") != null) {
				lvExpert.setVisibility(View.VISIBLE);
				ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
				// Any other outcome, such as a non-zero result, no data or no doctors key, shows
				// the list with its existing rows and no failure layout.
				if (apr.getResult() == 0) {
					if (apr.getData() != null) {
						if (apr.getData().containsKey("doctors")) {
							// The untyped doctors value is serialised to JSON and parsed back with
							// a TypeToken to get a typed List<DoctorRecord>.
							String jsonDoctors = gson.toJson(apr.getData().get("doctors"));
							List<DoctorRecord> doctors = gson.fromJson(jsonDoctors, 
									new TypeToken<List<DoctorRecord>>(){}.getType());
							// Rows change only for a non-empty list. A reply with two doctors, for
							// example, makes getCount return 2 before notifyDataSetChanged
							// redraws.
							if (doctors != null && doctors.size() > 0) {
								adapterExpert.setRecords(doctors);
								adapterExpert.notifyDataSetChanged();
							}
						}
					}
				}
			} else {
				Log.w(tag(), "can not receive response!!!");
				layoutFailed.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}

		return false;
	}
	
	/**
	 * Adapter over this tab's DoctorRecord list; it starts empty so no rows show before a reply.
	 */
	class ExpertListAdapter extends BaseAdapter {

		private List<DoctorRecord> records = new ArrayList<DoctorRecord>();
		private Context context;
		
		ExpertListAdapter(Context context) {
			this.context = context;
		}
		
		public void setRecords(List<DoctorRecord> records) {
			// Stores the caller's list itself; notifyDataSetChanged must follow for the ListView
			// to redraw.
			this.records = records;
		}
		
		/**
		 * Linear search that returns the first record with the given id, or null if there is none.
		 */
		public DoctorRecord getDoctorRecord(int doctorId) {
			
			for (DoctorRecord record : records) {
				if (record.getId() == doctorId) {
					return record;
				}
			}
			
			return null;
		}

		@Override
		public int getCount() {
			// A null list is treated as zero rows.
			return records == null ? 0 : records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not identify doctors.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row keeps its old contents until each field below is overwritten.
				convertView = LayoutInflater.from(context).inflate(R.layout.expert_list_item, null);
			}
			
			final DoctorRecord dr = (DoctorRecord) getItem(position);
			
			if (dr != null) {
				TextView tvName = (TextView)convertView.findViewById(R.id.name_tv);
				tvName.setText(dr.getName());
				
				final ImageView ivDoctor = (ImageView) convertView.findViewById(R.id.avatar_iv);
				
				// The default avatar is cropped and circled again on every bind as a placeholder
				// while the doctor's photo loads. This relies on the drawable being a
				// BitmapDrawable.
				Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				Bitmap dstBmp = ImageUtil.cropToSquare(bmp);
				Bitmap bmpPhoto = ImageUtil.getCircleBitmap(dstBmp);
				ivDoctor.setImageBitmap(bmpPhoto);
				
				// The tag holds this row's wanted URL so a late load for a previous doctor can be
				// told apart.
				ivDoctor.setTag(FileService.getInstance().getRemoteUrl("a", dr.getAvatarUrl()));
				ImageLoader.getInstance().loadImage(
						(String) ivDoctor.getTag(),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								Log.d(tag(), "onLoadingStarted - " + imageUri);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Only logged on failure, so the placeholder avatar remains.
								Log.d(tag(), "onLoadingFailed - " + imageUri + "|" + failReason);

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Log.d(tag(), "onLoadingComplete - " + imageUri);
								// A row reused for another doctor meanwhile keeps that doctor's photo.
								if (!imageUri.equals(ivDoctor.getTag())) {
									return;
								}
								Bitmap dstBmp = ImageUtil.cropToSquare(loadedImage);
								ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								Log.d(tag(), "onLoadingCancelled - " + imageUri);
							}
						});
				
				// set consult button
				Button btnConsult = (Button)convertView.findViewById(R.id.consult_btn);
				// The listener is replaced on each bind; it starts AskActivity and passes no
				// doctor data.
				btnConsult.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "doctor_consult");
						Intent intent = new Intent();
						intent.setClass(getActivity(), AskActivity.class);
						startActivity(intent);	
					}
				});
				
				TextView tvTitle = (TextView)convertView.findViewById(R.id.title_tv);
				// A null or empty title clears the text, so a reused row shows no stale title.
				if (dr.getTitle() != null && dr.getTitle().length() > 0) {
					tvTitle.setText(dr.getTitle());
				} else {
					tvTitle.setText("");
				}
				
				TextView tvHospital = (TextView)convertView.findViewById(R.id.hospital_tv);
				// A null hospital name clears the text for the same reason.
				if (dr.getHospitalName() != null) {
					tvHospital.setText(dr.getHospitalName());
				} else {
					tvHospital.setText("");
				}
				
				TextView tvReverts = (TextView)convertView.findViewById(R.id.answer_num_tv);
				tvReverts.setText(String.valueOf(dr.getReverts()));
			
				TextView tvPraise = (TextView)convertView.findViewById(R.id.praise_tv);
				tvPraise.setText(String.valueOf(dr.getPraise()));
				
				// Tapping the row opens DoctorDetailActivity with the captured doctor's id and
				// name as extras.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "doctor_detail");
						Intent intent = new Intent();
						intent.setClass(getActivity(), DoctorDetailActivity.class);
						intent.putExtra("doctor-id", dr.getId());
						intent.putExtra("doctor-name", dr.getName());
						startActivity(intent);
					}
				});
			}
			
			return convertView;
		}
		
	}	
}
