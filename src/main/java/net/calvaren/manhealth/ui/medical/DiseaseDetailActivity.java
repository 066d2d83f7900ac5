/*
 * Shows one sick entry's details in seven sections (intro, cause, symptoms, treatment, medicines,
 * prevention, care pathways), filled by replies from MedicalService. onCreate reads the id, name
 * and optional standard code from the intent, builds the views, and starts the sick-info request
 * and, when a code is present, the hospital request. Replies come back through refresh, keyed by
 * task type: sick info fills the text sections and then requests medicines using the sick's own
 * standard code. The click handlers share three parallel view lists, so after any click exactly
 * one section is shown.
 */
package net.calvaren.manhealth.ui.medical;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.HospitalInfo;
import net.calvaren.manhealth.model.medical.MedicineInfo;
import net.calvaren.manhealth.model.medical.SickInfo;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class DiseaseDetailActivity extends CommonActivity implements NavInfo.OnClickLeft {

    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Required: 0 means the intent lacked "sick-id", and the activity is closed.
     */
    private int sickId;
    private String sickName;
    /**
     * May be null or empty. It is used only for the hospital request; the medicine request takes
     * the code from the sick-info reply instead.
     */
    private String stdCode;

    private LinearLayout layoutContent;

    private TextView tvIntro;
    private TextView tvReason;
    private TextView tvSymptom;
    private TextView tvTreatment;
    private ListView lvMedicine;
    private TextView tvPrevention;
    private ListView lvCarePathways;
    private TextView tvIntroLabel;
    private TextView tvReasonLabel;
    private TextView tvSymptomLabel;
    private TextView tvTreatmentLabel;
    private TextView tvMedicineLabel;
    private TextView tvPreventionLabel;
    private TextView tvCarePathwaysLabel;

    private LinearLayout layoutIntroState;
    private LinearLayout layoutReasonState;
    private LinearLayout layoutSymptomState;
    private LinearLayout layoutTreatmentState;
    private LinearLayout layoutMedicineState;
    private LinearLayout layoutPreventionState;
    private LinearLayout layoutCarePathwaysState;

    private LinearLayout layoutFailed;
    private ProgressBar pbarLoading;

    private HospitalAdapter adapterHospital;
    private MedicineAdapter adapterMedicine;

    /**
     * These three lists are filled in the same section order by initView. A new section needs its
     * label, detail view and state layout appended in initView, or clearLabelAndContentViews will
     * not hide it.
     */
    private List<TextView> lstLabelView = new ArrayList<>();
    private List<View> lstDetailView = new ArrayList<>();
    private List<LinearLayout> lstStateLayout = new ArrayList<>();

    @Override
    protected String tag() {
        // The same tag prefixes every log line and is passed with each MedicalService request made
        // here.
        return DiseaseDetailActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_detail);

        // finish() does not end this method. The remaining steps, including initView and the
        // requests, still run before the activity closes.
        sickId = getIntent().getIntExtra("sick-id", 0);
        if (sickId == 0)
            finish();

        sickName = getIntent().getStringExtra("sick-name");
        if (sickName == null)
            finish();

        stdCode = getIntent().getStringExtra("sick-code");

        initView();

        // The hospital request runs alongside the sick-info chain, so its reply
        // (MEDICAL_SICK_HOSPITAL_LIST) may arrive before or after the content is shown.
        MedicalService.getInstance().startMedicalGetSickInfo(tag(), sickId);
        // Without a non-empty code, no hospital request is made and the care-pathways list stays
        // at zero rows.
        if ((stdCode != null) && (stdCode.length() > 0))
            MedicalService.getInstance().startMedicalGetSickHospital(tag(), stdCode);
    }

    private void initView() {
        // This activity is passed as the NavInfo.OnClickLeft listener, whose clickNavLeft callback
        // closes the screen.
        NavInfo.initNav(this, null, sickName, getString(R.string.back), R.drawable.ic_back, 0, this, null);

        layoutContent = (LinearLayout) findViewById(R.id.content_layout);
        // The content stays hidden until the medicine reply (MEDICAL_SICK_MEDICINE_LIST)
        // arrives. The spinner shows meanwhile.
        layoutContent.setVisibility(View.GONE);

        tvIntroLabel = (TextView) findViewById(R.id.intro_label_tv);
        lstLabelView.add(tvIntroLabel);

        tvIntro = (TextView) findViewById(R.id.intro_tv);
        lstDetailView.add(tvIntro);

        layoutIntroState = (LinearLayout) findViewById(R.id.intro_state_layout);
        lstStateLayout.add(layoutIntroState);

        // Lets text longer than the view's height scroll inside the TextView itself. The same is
        // done for each of the text sections below.
        tvIntro.setMovementMethod(new ScrollingMovementMethod());

        tvReasonLabel = (TextView) findViewById(R.id.reason_label_tv);
        lstLabelView.add(tvReasonLabel);

        tvReason = (TextView) findViewById(R.id.reason_tv);
        lstDetailView.add(tvReason);

        layoutReasonState = (LinearLayout) findViewById(R.id.reason_state_layout);
        lstStateLayout.add(layoutReasonState);

        tvReason.setMovementMethod(new ScrollingMovementMethod());

        tvSymptomLabel = (TextView) findViewById(R.id.symptom_label_tv);
        lstLabelView.add(tvSymptomLabel);

        tvSymptom = (TextView) findViewById(R.id.symptom_tv);
        lstDetailView.add(tvSymptom);

        layoutSymptomState = (LinearLayout) findViewById(R.id.symptom_state_layout);
        lstStateLayout.add(layoutSymptomState);

        tvSymptom.setMovementMethod(new ScrollingMovementMethod());

        tvTreatmentLabel = (TextView) findViewById(R.id.treatment_label_tv);
        lstLabelView.add(tvTreatmentLabel);

        tvTreatment = (TextView) findViewById(R.id.treatment_tv);
        lstDetailView.add(tvTreatment);

        layoutTreatmentState = (LinearLayout) findViewById(R.id.treatment_state_layout);
        lstStateLayout.add(layoutTreatmentState);

        tvTreatment.setMovementMethod(new ScrollingMovementMethod());

        tvMedicineLabel = (TextView) findViewById(R.id.medicine_label_tv);
        lstLabelView.add(tvMedicineLabel);

        lvMedicine = (ListView) findViewById(R.id.medicine_lv);
        lstDetailView.add(lvMedicine);

        layoutMedicineState = (LinearLayout) findViewById(R.id.medicine_state_layout);
        lstStateLayout.add(layoutMedicineState);

        // Starts with a null list, so getCount reports 0 rows until a medicine reply supplies
        // data.
        adapterMedicine = new MedicineAdapter(this, null);
        lvMedicine.setAdapter(adapterMedicine);

        tvPreventionLabel = (TextView) findViewById(R.id.prevention_label_tv);
        lstLabelView.add(tvPreventionLabel);

        tvPrevention = (TextView) findViewById(R.id.prevention_tv);
        lstDetailView.add(tvPrevention);

        layoutPreventionState = (LinearLayout) findViewById(R.id.prevention_state_layout);
        lstStateLayout.add(layoutPreventionState);

        tvPrevention.setMovementMethod(new ScrollingMovementMethod());

        tvCarePathwaysLabel = (TextView) findViewById(R.id.care_pathways_label_tv);
        lstLabelView.add(tvCarePathwaysLabel);

        lvCarePathways = (ListView) findViewById(R.id.care_pathways_lv);
        lstDetailView.add(lvCarePathways);

        layoutCarePathwaysState = (LinearLayout) findViewById(R.id.care_pathways_state_layout);
        lstStateLayout.add(layoutCarePathwaysState);

        adapterHospital = new HospitalAdapter(this, null);
        lvCarePathways.setAdapter(adapterHospital);

        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        // Initial state: spinner visible and failure panel hidden. The branches of refresh flip
        // these once replies arrive.
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);

        // Intro is the section selected when the screen first opens.
        clickIntro(tvIntroLabel);
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Deselects every label and hides every detail view and state layout. The click handlers call
     * this first, then show their own three views.
     */
    private void clearLabelAndContentViews() {
        for (TextView tvLabel : lstLabelView)
            tvLabel.setSelected(false);

        for (View vDetail : lstDetailView)
            vDetail.setVisibility(View.GONE);

        for (LinearLayout layoutState : lstStateLayout)
            layoutState.setVisibility(View.GONE);
    }

    /**
     * Each click handler's public void (View) signature is the form Android requires for a
     * layout's android:onClick handler. The view argument is ignored, so calling it in code with
     * any view works.
     */
    public void clickIntro(View view) {
        clearLabelAndContentViews();
        tvIntro.setVisibility(View.VISIBLE);
        tvIntroLabel.setSelected(true);
        layoutIntroState.setVisibility(View.VISIBLE);
    }

    public void clickReason(View view) {
        clearLabelAndContentViews();
        tvReason.setVisibility(View.VISIBLE);
        tvReasonLabel.setSelected(true);
        layoutReasonState.setVisibility(View.VISIBLE);
    }

    public void clickSymptom(View view) {
        clearLabelAndContentViews();
        tvSymptom.setVisibility(View.VISIBLE);
        tvSymptomLabel.setSelected(true);
        layoutSymptomState.setVisibility(View.VISIBLE);
    }

    public void clickTreatment(View view) {
        clearLabelAndContentViews();
        tvTreatment.setVisibility(View.VISIBLE);
        tvTreatmentLabel.setSelected(true);
        layoutTreatmentState.setVisibility(View.VISIBLE);
    }

    /**
     * The medicine and care-pathways sections differ from the others only in showing a ListView
     * instead of a TextView.
     */
    public void clickMedicine(View view) {
        clearLabelAndContentViews();
        lvMedicine.setVisibility(View.VISIBLE);
        tvMedicineLabel.setSelected(true);
        layoutMedicineState.setVisibility(View.VISIBLE);
    }

    public void clickPrevention(View view) {
        clearLabelAndContentViews();
        tvPrevention.setVisibility(View.VISIBLE);
        tvPreventionLabel.setSelected(true);
        layoutPreventionState.setVisibility(View.VISIBLE);
    }

    public void clickCarePathways(View view) {
        clearLabelAndContentViews();
        lvCarePathways.setVisibility(View.VISIBLE);
        tvCarePathwaysLabel.setSelected(true);
        layoutCarePathwaysState.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a list of HospitalInfo to rows showing each hospital's name. The list is replaced whole
     * through setLstHospital, and the caller must then call notifyDataSetChanged for the ListView
     * to redraw.
     */
    class HospitalAdapter extends BaseAdapter {

        private Context context;
        private List<HospitalInfo> lstHospital;

        HospitalAdapter(Context context, List<HospitalInfo> lstHospital) {
            this.context = context;
            this.lstHospital = lstHospital;
        }

        public List<HospitalInfo> getLstHospital() {
            return lstHospital;
        }

        public void setLstHospital(List<HospitalInfo> lstHospital) {
            this.lstHospital = lstHospital;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the adapter can sit attached before any reply
            // arrives.
            return (lstHospital == null) ? 0 : lstHospital.size();
        }

        @Override
        public Object getItem(int position) {
            // No null check is needed here, because the ListView only asks for positions below
            // getCount, which is 0 while the list is null.
            return lstHospital.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are; only a missing view is inflated from
                // sick_hospital_item.
                convertView = LayoutInflater.from(context).inflate(R.layout.sick_hospital_item, null);
            }
            HospitalInfo hospital = (HospitalInfo) getItem(position);
            // A null entry skips the title update for that row.
            if (hospital != null) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(hospital.getName());
            }
            return convertView;
        }
    }

    /**
     * Mirrors HospitalAdapter for MedicineInfo rows, inflating sick_medicine_item and showing each
     * medicine's name.
     */
    class MedicineAdapter extends BaseAdapter {

        private Context context;
        private List<MedicineInfo> lstMedicine;

        MedicineAdapter(Context context, List<MedicineInfo> lstMedicine) {
            this.context = context;
            this.lstMedicine = lstMedicine;
        }

        public List<MedicineInfo> getLstMedicine() {
            return lstMedicine;
        }

        public void setLstMedicine(List<MedicineInfo> lstMedicine) {
            this.lstMedicine = lstMedicine;
        }

        @Override
        public int getCount() {
            return (lstMedicine == null) ? 0 : lstMedicine.size();
        }

        @Override
        public Object getItem(int position) {
            return lstMedicine.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.sick_medicine_item, null);
            }
            MedicineInfo medicine = (MedicineInfo) getItem(position);
            if (medicine != null) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(medicine.getName());
            }
            return convertView;
        }
    }

    /**
     * Copies each non-null text field into its section; a null field leaves that view's earlier
     * text in place. Etiology goes to the reason view and the symptom description to the symptom
     * view.
     */
    private void updateSick(SickInfo sickInfo) {
        if (sickInfo != null) {
            if (sickInfo.getIntro() != null)
                tvIntro.setText(sickInfo.getIntro());
            if (sickInfo.getEtiology() != null)
                tvReason.setText(sickInfo.getEtiology());
            if (sickInfo.getSymptomDesc() != null)
                tvSymptom.setText(sickInfo.getSymptomDesc());
            if (sickInfo.getTreatment() != null)
                tvTreatment.setText(sickInfo.getTreatment());
            if (sickInfo.getPrevention() != null)
                tvPrevention.setText(sickInfo.getPrevention());
        }
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);
        switch (taskTypeId) {
            // Sick-info reply. On success it chains the medicine request, leaving the spinner up
            // until MEDICAL_SICK_MEDICINE_LIST hides it.
            case TaskType.MEDICAL_SICK_INFO:
                // The reply must carry an ApiResponseResult under the key "api-resp-result";
                // otherwise the spinner gives way to the failure panel.
                if ((params != null) && (params.get("api-resp-result") != null)) {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");

                    // A result of 0 counts as success, and the data map must contain a "sick"
                    // entry.
                    if ((apr.getResult() == 0) && (apr.getData() != null)
                            && (apr.getData().containsKey("sick"))) {
                        // The value under "sick" is serialized back to JSON and parsed as
                        // SickInfo, turning whatever object the response holds into the model
                        // type.
                        String jsonSick = gson.toJson(apr.getData().get("sick"));
                        SickInfo sick = gson.fromJson(jsonSick, new TypeToken<SickInfo>() {}.getType());
                        Log.i(tag(), "sick: " + sick);
                        updateSick(sick);

                        // Without a sick or its standard code, medicines cannot be requested. The
                        // failed layout is shown, and the content layout stays hidden even though
                        // the text was filled.
                        if ((sick != null) && (sick.getStdCode() != null) && (sick.getStdCode().length() > 0)) {
                            MedicalService.getInstance().startMedicalGetSickMedicine(tag(), sick.getStdCode());
                            return true;
                        } else {
                            pbarLoading.setVisibility(View.GONE);
                            layoutFailed.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Only this API-failure path shows a toast; the missing-params path below
                        // just logs.
                        Toast.makeText(this, R.string.tip_get_sick_failed, Toast.LENGTH_LONG).show();
                        pbarLoading.setVisibility(View.GONE);
                        layoutFailed.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.w(tag(), "can not get params");
                    pbarLoading.setVisibility(View.GONE);
                    layoutFailed.setVisibility(View.VISIBLE);
                    return false;
                }
                break;
            case TaskType.MEDICAL_SICK_MEDICINE_LIST:
                // The spinner is hidden for any medicine reply, before its params are checked.
                pbarLoading.setVisibility(View.GONE);
                if ((params != null) && (params.get("api-resp-result") != null)) {
                    // The content appears once params exist, even when the result is non-zero or
                    // lacks "medicines". The medicine section is then simply empty.
                    layoutContent.setVisibility(View.VISIBLE);
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // Example: sick info succeeds with a code, refresh returns true and the
                    // spinner stays up. A medicine reply with result 0 and three entries then
                    // hides the spinner, shows the content and gives the medicine list three rows.
                    if ((apr.getResult() == 0) && (apr.getData() != null) && (apr.getData().containsKey("medicines"))) {
                        String jsonMedicines = gson.toJson(apr.getData().get("medicines"));
                        List<MedicineInfo> lstMedicine = gson.fromJson(jsonMedicines, new TypeToken<List<MedicineInfo>>() {}.getType());
                        // A null or empty list leaves the adapter unchanged, still at zero rows
                        // from initView.
                        if ((lstMedicine != null) && (lstMedicine.size() > 0)) {
                            adapterMedicine.setLstMedicine(lstMedicine);
                            adapterMedicine.notifyDataSetChanged();
                        }
                    }
                } else {
                    Log.w(tag(), "can not get params");
                    // Without params, the failure panel shows while the content layout stays
                    // hidden, since it is made visible only inside the params branch.
                    layoutFailed.setVisibility(View.VISIBLE);
                    return false;
                }
                break;
            case TaskType.MEDICAL_SICK_HOSPITAL_LIST:
                // Hospital replies never touch the spinner, failure panel or content visibility,
                // so they work the same whether they arrive before or after the medicine reply.
                if ((params != null) && (params.get("api-resp-result") != null)) {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if ((apr.getResult() == 0) && (apr.getData() != null) && (apr.getData().containsKey("hospitals"))) {
                        String jsonHospital = gson.toJson(apr.getData().get("hospitals"));
                        List<HospitalInfo> lstHospital = gson.fromJson(jsonHospital, new TypeToken<List<HospitalInfo>>() {}.getType());
                        // An empty or null hospital list keeps the earlier adapter data;
                        // notifyDataSetChanged runs only after a non-empty list is set.
                        if ((lstHospital != null) && (lstHospital.size() > 0)) {
                            adapterHospital.setLstHospital(lstHospital);
                            adapterHospital.notifyDataSetChanged();
                        }
                    }
                } else {
                    Log.w(tag(), "can not get params");
                    return false;
                }
                break;
        }

        return false;
    }
}
