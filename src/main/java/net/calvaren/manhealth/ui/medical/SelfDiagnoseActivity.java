/*
 * Lets the user pick symptoms body part by body part and then start a diagnosis with them.
 * onCreate asks for the part list, and refresh handles that reply by requesting the symptoms of
 * every part it names, counting outstanding requests in countOfLoadPart. Each symptom reply adds
 * its part to lstPartAndSymptoms if it has symptoms; when the count drops to zero the part rows
 * are built and the first one is selected. Part clicks swap the symptom list shown, symptom clicks
 * toggle entries in lstSelectedSymptom, which spans all parts, and clickDiagnose hands the chosen
 * standard codes to DiagnoseResultActivity and closes this screen.
 */
package net.calvaren.manhealth.ui.medical;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.BodyPartInfo;
import net.calvaren.manhealth.model.medical.Symptom;
import net.calvaren.manhealth.model.medical.SymptomOfPartRecord;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class SelfDiagnoseActivity extends CommonActivity implements
        NavInfo.OnClickLeft {

    private PartAdapter adapterPart;
    private SymptomAdapter adapterSymptom;
    /**
     * Parts whose symptom reply held at least one symptom, in the order the replies arrived; row i
     * of adapterPart and currentPartPos both index this list.
     */
    private List<SymptomOfPartRecord> lstPartAndSymptoms = new ArrayList<SymptomOfPartRecord>();
    /**
     * Index of the highlighted part row, -1 until a part is chosen, so the first clickPart(0) is
     * never taken for a repeat click.
     */
    private int currentPartPos = -1;
    private TextView tvSelectedSymptom;
    /**
     * Symptoms chosen so far, kept when the user switches parts; insertion order sets the order of
     * the summary text and of the codes sent on, and SymptomAdapter reads it to draw the radio
     * icons.
     */
    private List<Symptom> lstSelectedSymptom = new ArrayList<Symptom>();
    /**
     * Shared converter that handles only fields marked with Gson's Expose annotation; it turns
     * loosely typed reply data back into JSON and then into typed model lists.
     */
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Symptom requests still awaiting a reply: raised once per part requested, lowered once per
     * MEDICAL_SYMPTOMS_OF_PART reply.
     */
    private int countOfLoadPart = 0;
    /**
     * Parts from the list reply keyed by id, so a symptom reply can find its part from the id
     * carried in the task's extra parameter.
     */
    private Map<Integer, BodyPartInfo> parts = new HashMap<Integer, BodyPartInfo>();
    private FrameLayout layoutContent;
    private ProgressBar pbarLoading;
    private LinearLayout layoutFailed;

    @Override
    protected String tag() {
        return SelfDiagnoseActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_diagnose);
        initView();

        adapterPart = new PartAdapter(this);
        ListView lvPart = (ListView) findViewById(R.id.part_lv);
        lvPart.setAdapter(adapterPart);
        lvPart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                clickPart(view, position);
            }
        });

        adapterSymptom = new SymptomAdapter(this);
        ListView lvSymptom = (ListView) findViewById(R.id.symptom_lv);
        lvSymptom.setAdapter(adapterSymptom);
        lvSymptom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                clickSymptom(view, position);
            }
        });

        // Starts loading; everything after this happens in refresh as replies come in.
        MedicalService.getInstance().startMedicalGetParts(tag());
    }

    /**
     * Joins the chosen names with "+" and drops the trailing one, e.g. "Cough" then "Fever"
     * becomes "Cough+" "Fever+" and then "Cough+Fever"; with nothing chosen the text is cleared.
     */
    private void updateSelected() {
        StringBuffer sbufSelectedSymptom = new StringBuffer();
        for (Symptom symptom : lstSelectedSymptom) {
            sbufSelectedSymptom.append(symptom.getName()).append("+");
        }
        if (sbufSelectedSymptom.length() > 0) {
            tvSelectedSymptom.setText(sbufSelectedSymptom.substring(0,
                    sbufSelectedSymptom.length() - 1));
        } else {
            tvSelectedSymptom.setText("");
        }
    }

    /**
     * A click on the row already selected does nothing. Otherwise the part rows are redrawn so
     * getView moves the highlight, and the symptom adapter is pointed at that part's own list.
     * refresh calls this with a null view to select the first part.
     */
    private void clickPart(View view, int position) {
        if (position != currentPartPos) {
            currentPartPos = position;
            adapterPart.notifyDataSetChanged();

            SymptomOfPartRecord partAndSymptoms = lstPartAndSymptoms.get(position);
            adapterSymptom.clearSymptom();
            adapterSymptom.setLstSymptom(partAndSymptoms.getSymptoms());
            adapterSymptom.notifyDataSetChanged();
            // The selection spans parts, so switching parts redraws the same summary text.
            updateSelected();
        }

    }

    /**
     * The row index is used against the current part's list, which is the same list the symptom
     * adapter displays. Toggling relies on Symptom equality through contains and remove.
     */
    private void clickSymptom(View view, int position) {
        List<Symptom> lstSymptom = lstPartAndSymptoms.get(currentPartPos).getSymptoms();
        Symptom symptom = lstSymptom.get(position);
        if (lstSelectedSymptom.contains(symptom)) {
            lstSelectedSymptom.remove(symptom);
        } else {
            lstSelectedSymptom.add(symptom);
        }
        adapterSymptom.notifyDataSetChanged();
        updateSelected();

    }

    /**
     * Copies the standard code of each chosen symptom, in selection order, into an array sent
     * under "symptoms-code"; with nothing chosen the array is empty. finish then removes this
     * screen, so going back from the result does not return here.
     */
    public void clickDiagnose(View view) {
        String[] arrSymptomCode = new String[lstSelectedSymptom.size()];
        int idxSymptomCode = 0;
        for (Symptom symptom : lstSelectedSymptom) {
            arrSymptomCode[idxSymptomCode++] = symptom.getStdCode();
        }

        Intent intent = new Intent();
        intent.setClass(SelfDiagnoseActivity.this, DiagnoseResultActivity.class);
        intent.putExtra("symptoms-code", arrSymptomCode);
        startActivity(intent);

        finish();

    }

    /**
     * Handles task replies by type and returns false on every path. Example: a part list naming
     * three parts fires three symptom requests and sets countOfLoadPart to 3. Each symptom reply
     * lowers it, and at the third it reaches 0: the spinner is hidden and the part rows are built.
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("InflateParams")
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - taskType: " + taskTypeId);
        switch (taskTypeId) {
        case TaskType.MEDICAL_BODY_PART_LIST:
            if (params != null && params.get("api-resp-result") != null) {
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // A result of 0 is taken as success; the "bodys" data is re-serialized and parsed
                // again as a typed list.
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("bodys")) {
                    String jsonBody = gson.toJson(apr.getData().get("bodys"));
                    List<BodyPartInfo> lstParts = gson.fromJson(jsonBody, new TypeToken<List<BodyPartInfo>>() {
                    }.getType());
                    if (lstParts != null && lstParts.size() > 0) {
                        for (BodyPartInfo partInfo : lstParts) {
                            // Each part is counted as it is requested, so the symptom replies can
                            // tell when the last one has arrived.
                            MedicalService.getInstance().startMedicalGetSymptomsOfPart(tag(), partInfo.getId());
                            countOfLoadPart++;
                            parts.put(partInfo.getId(), partInfo);
                        }
                    }
                }

            } else {
                Log.w(tag(), "can not get params");
                layoutFailed.setVisibility(View.VISIBLE);
            }
            // A reply without parts starts no symptom request, so loading ends here as failed.
            if (countOfLoadPart == 0) {
                pbarLoading.setVisibility(View.GONE);
                layoutFailed.setVisibility(View.VISIBLE);
            }
            break;
        case TaskType.MEDICAL_SYMPTOMS_OF_PART:
            // The count drops before params are checked, so a reply without params still counts
            // toward completion.
            countOfLoadPart--;
            if (countOfLoadPart == 0) {
                pbarLoading.setVisibility(View.GONE);
            }
            if (params != null && params.get("api-resp-result") != null && params.get("task") != null) {
                MABTaskItem taskItem = (MABTaskItem) params.get("task");
                // The part id comes back as the task's extra parameter and is parsed as a decimal
                // string; Integer.valueOf throws NumberFormatException if it is not numeric.
                int partId = Integer.valueOf(taskItem.getExtraParam());
                BodyPartInfo partInfo = parts.get(partId);

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("symptoms")) {
                    String jsonSymptoms = gson.toJson(apr.getData().get("symptoms"));
                    List<Symptom> lstSymptom = gson.fromJson(jsonSymptoms, new TypeToken<List<Symptom>>() {
                    }.getType());
                    // Parts with a missing or empty symptom list are left out and never become
                    // rows; e.g. three parts with one empty give two rows.
                    if (lstSymptom != null && lstSymptom.size() > 0) {
                        lstPartAndSymptoms.add(new SymptomOfPartRecord(partInfo, lstSymptom));
                    }
                }

                // The part list is built once, after the last reply, so adapterPart rows line up
                // with lstPartAndSymptoms.
                if (countOfLoadPart == 0) {
                    layoutContent.setVisibility(View.VISIBLE);
                    layoutFailed.setVisibility(View.GONE);
                    for (SymptomOfPartRecord symptomOfPartRecord : lstPartAndSymptoms) {
                        adapterPart.addPart(symptomOfPartRecord.getPart());
                    }
                    // If no part had symptoms, no row is selected and the symptom list stays
                    // empty.
                    if (!lstPartAndSymptoms.isEmpty()) {
                        clickPart(null, 0);
                    }
                }
            } else {
                Log.w(tag(), "can not get params");
                layoutFailed.setVisibility(View.VISIBLE);
            }
            break;
        }
        return false;
    }

    /**
     * Sets up the nav bar with a back button whose click reaches clickNavLeft through this, and
     * sets the loading state: content hidden, spinner shown, failure view hidden until refresh
     * decides.
     */
    private void initView() {
        NavInfo.initNav(this, null, getResources().getString(
                R.string.title_self_diagnose),
                getResources().getString(R.string.back),
                R.drawable.ic_back, 0, this, null);
        tvSelectedSymptom = (TextView) findViewById(R.id.selected_symptom_tv);

        layoutContent = (FrameLayout) findViewById(R.id.content_layout);
        layoutContent.setVisibility(View.GONE);

        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);
    }

    /**
     * The nav bar's back button closes the screen.
     */
    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Rows of body part names matching lstPartAndSymptoms; the row at currentPartPos gets the
     * visible state layout and the selected text color. Item ids are just positions.
     */
    class PartAdapter extends BaseAdapter {

        private List<BodyPartInfo> lstPart;
        private Context context;

        PartAdapter(Context context) {
            lstPart = new ArrayList<BodyPartInfo>();
            this.context = context;
        }

        public void addPart(BodyPartInfo bpi) {
            if (bpi != null) {
                lstPart.add(bpi);
            }
        }

        @Override
        public int getCount() {
            return lstPart == null ? 0 : lstPart.size();
        }

        @Override
        public Object getItem(int position) {
            return lstPart.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given and otherwise inflates a new one
            // without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.self_diagnose_part_item, null);
            }

            BodyPartInfo partInfo = (BodyPartInfo) getItem(position);
            if (partInfo != null) {
                TextView tvPartName = (TextView) convertView
                        .findViewById(R.id.part_tv);
                tvPartName.setText(partInfo.getName());

                LinearLayout layoutState = (LinearLayout) convertView
                        .findViewById(R.id.state_layout);
                // Both the selected and normal branches set visibility and color, because a
                // recycled row may still carry the look of the row it showed before.
                if (currentPartPos == position) {
                    layoutState.setVisibility(View.VISIBLE);
                    tvPartName.setTextColor(getResources().getColor(
                            R.color.self_diagnose_part_font_selected));
                } else {
                    layoutState.setVisibility(View.GONE);
                    tvPartName.setTextColor(getResources().getColor(
                            R.color.self_diagnose_part_font_normal));
                }
            }
            return convertView;
        }
    }

    /**
     * Shows whatever list setLstSymptom handed over, in practice the current part's list from
     * lstPartAndSymptoms itself, and marks each row by whether it is in lstSelectedSymptom.
     */
    class SymptomAdapter extends BaseAdapter {

        private List<Symptom> lstSymptom;
        private Context context;

        SymptomAdapter(Context context) {
            lstSymptom = new ArrayList<Symptom>();
            this.context = context;
        }

        /**
         * Keeps the given list reference as it is.
         */
        SymptomAdapter(Context context, List<Symptom> lstSymptom) {
            this.context = context;
            this.lstSymptom = lstSymptom;
        }

        /**
         * With the list null, getCount reports zero rows until setLstSymptom gives a new list.
         */
        public void clearSymptom() {
            lstSymptom = null;
        }

        public void setLstSymptom(List<Symptom> lstSymptom) {
            this.lstSymptom = lstSymptom;
        }

        /**
         * Rejects null with false; otherwise appends to the list held now, which after
         * setLstSymptom is the part's own list.
         */
        public boolean addSymptom(Symptom symptom) {
            if (symptom == null) {
                return false;
            }
            lstSymptom.add(symptom);
            return true;
        }

        @Override
        public int getCount() {
            return lstSymptom == null ? 0 : lstSymptom.size();
        }

        @Override
        public Object getItem(int position) {
            return lstSymptom.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.self_diagnose_symptom_item, null);
            }

            Symptom symptom = (Symptom) getItem(position);
            if (symptom != null) {
                TextView tvSymptom = (TextView) convertView
                        .findViewById(R.id.symptom_name_tv);
                tvSymptom.setText(symptom.getName());

                ImageView ivRadio = (ImageView) convertView
                        .findViewById(R.id.symptom_radio_iv);
                // Icon follows membership in the shared selection; both branches set it because
                // row views are recycled.
                if (lstSelectedSymptom.contains(symptom)) {
                    ivRadio.setImageResource(R.drawable.ic_radio_selected);
                } else {
                    ivRadio.setImageResource(R.drawable.ic_radio_normal);
                }
            }

            return convertView;
        }
    }
}
