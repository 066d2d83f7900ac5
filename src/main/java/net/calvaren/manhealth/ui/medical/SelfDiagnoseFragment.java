/*
 * Lets the user pick symptoms by body part and start a diagnosis, within a fragment that outlives
 * a single diagnosis. onCreate asks for every part with its symptoms in one request, and refresh
 * parses that reply into lstPartAndSymptoms, rebuilds the part rows and selects the first.
 * onCreateView inflates the layout only once and reuses it afterwards. Part clicks swap the
 * symptom list, symptom clicks toggle lstSelectedSymptom, and the diagnose button records an
 * analytics event, sends the chosen standard codes to DiagnoseResultActivity and then clears the
 * selection; the nav bar's clear button resets it too.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.BodyPartAndSymptoms;
import net.calvaren.manhealth.model.medical.BodyPartInfo;
import net.calvaren.manhealth.model.medical.Symptom;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.common.NavInfo;

public class SelfDiagnoseFragment extends CommonFragment {

    /**
     * Root view inflated on the first onCreateView and returned again on later calls.
     */
    private View parentView;
    private PartAdapter adapterPart;
    private SymptomAdapter adapterSymptom;
    /**
     * Index of the highlighted part row, -1 when none is chosen; refresh resets it so the first
     * part is selected anew.
     */
    private int currentPartPos = -1;
    private TextView tvSelectedSymptom;
    /**
     * Chosen symptoms across all parts, in click order; SymptomAdapter reads it for the radio
     * icons.
     */
    private List<Symptom> lstSelectedSymptom = new ArrayList<Symptom>();
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private LinearLayout layoutContent;
    private ProgressBar pbarLoading;
    private LinearLayout layoutFailed;
    /**
     * Parts with symptoms from the last successful reply, replaced whole by refresh; entry i
     * matches row i of adapterPart.
     */
    private List<BodyPartAndSymptoms> lstPartAndSymptoms = new ArrayList<BodyPartAndSymptoms>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lstSelectedSymptom.clear();
        lstPartAndSymptoms.clear();
        MedicalService.getInstance().startGetAllSymptomsOfAllParts(tag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");

        // The layout is built once. On later calls the kept view is first detached from its old
        // parent, because a view already attached to a parent cannot be added to another.
        if (parentView == null) {
            parentView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fragment_self_diagnose, null);
            initView(parentView);
        } else {
            ViewGroup parent = (ViewGroup) parentView.getParent();
            if (parent != null) {
                parent.removeView(parentView);
            }
        }

        return parentView;
    }

    @Override
    protected String tag() {
        return SelfDiagnoseFragment.class.getName();
    }

    /**
     * Shows the chosen names joined by "+", e.g. "Headache+Nausea", or empty text when nothing is
     * chosen.
     */
    private void updateSelected() {
        StringBuilder sbufSelectedSymptom = new StringBuilder();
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
     * Ignores a click on the row already selected; otherwise moves the highlight and shows that
     * part's symptom list without touching the selection.
     */
    private void clickPart(int position) {
        if (position != currentPartPos) {
            currentPartPos = position;
            adapterPart.notifyDataSetChanged();

            BodyPartAndSymptoms partAndSymptoms = lstPartAndSymptoms.get(position);
            adapterSymptom.clearSymptom();
            adapterSymptom.setLstSymptom(partAndSymptoms.getSymptoms());
            adapterSymptom.notifyDataSetChanged();
            updateSelected();
        }

    }

    /**
     * Finds the symptom through the current part's list at the clicked row and toggles it in the
     * selection, relying on Symptom equality.
     */
    private void clickSymptom(int position) {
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
     * Records the "diagnose_begin" analytics event, then sends the standard codes of the chosen
     * symptoms, in selection order, under "symptoms-code".
     */
    public void clickDiagnose() {
        MobclickAgent.onEvent(getActivity(), "diagnose_begin");

        String[] arrSymptomCode = new String[lstSelectedSymptom.size()];
        int idxSymptomCode = 0;
        for (Symptom symptom : lstSelectedSymptom) {
            arrSymptomCode[idxSymptomCode++] = symptom.getStdCode();
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), DiagnoseResultActivity.class);
        intent.putExtra("symptoms-code", arrSymptomCode);
        startActivity(intent);

        // The fragment stays in place, so the selection is cleared after launching and both
        // adapters are redrawn to drop the radio marks; the current part stays selected.
        lstSelectedSymptom.clear();
        tvSelectedSymptom.setText("");
        adapterPart.notifyDataSetChanged();
        adapterSymptom.notifyDataSetChanged();
    }

    /**
     * Handles only MEDICAL_SYMPTOMS_OF_ALL_PARTS and hides the spinner on any such reply. Returns
     * true only when a non-empty part list was shown, and false otherwise, with the failure view
     * made visible.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - taskType: " + taskTypeId);

        switch (taskTypeId) {
        case TaskType.MEDICAL_SYMPTOMS_OF_ALL_PARTS:
            pbarLoading.setVisibility(View.GONE);

            if (params != null
                    && params.get("api-resp-result") != null) {
                ApiResponseResult apr = (ApiResponseResult) params
                        .get("api-resp-result");
                if (apr.getResult() == 0
                        && apr.getData() != null
                        && apr.getData().containsKey("bodys")) {
                    String jsonBody = gson.toJson(apr.getData().get("bodys"));
                    // The parsed list replaces the field outright, so entries from an earlier
                    // reply are gone.
                    lstPartAndSymptoms = gson
                            .fromJson(
                                    jsonBody,
                                    new TypeToken<List<BodyPartAndSymptoms>>() {
                                    }.getType());
                    if (lstPartAndSymptoms != null && lstPartAndSymptoms.size() > 0) {
                        layoutContent.setVisibility(View.VISIBLE);
                        layoutFailed.setVisibility(View.GONE);
                        // A later reply replaces the rows of an earlier one, and its first part
                        // is then chosen anew.
                        adapterPart.lstPart.clear();
                        currentPartPos = -1;
                        for (BodyPartAndSymptoms bodyPartAndSymptoms : lstPartAndSymptoms) {
                            // Each entry becomes a BodyPartInfo built from its id, intro and name,
                            // which is all the part rows need.
                            adapterPart.addPart(new BodyPartInfo(
                                    bodyPartAndSymptoms.getPartId(),
                                    bodyPartAndSymptoms.getPartIntro(),
                                    bodyPartAndSymptoms.getPartName()));
                        }
                        // currentPartPos was just reset to -1, so this call is never skipped as a
                        // repeat click.
                        clickPart(0);
                        return true;
                    }

                }
                // Reached when the result is not 0, the data lacks "bodys", or the parsed list is
                // empty; the content view's visibility is left as it was.
                layoutFailed.setVisibility(View.VISIBLE);
            } else {
                Log.w(tag(), "can not get params");
                layoutFailed.setVisibility(View.VISIBLE);
                return false;
            }
            break;
        }
        return false;
    }

    /**
     * Builds the nav bar with only a right "clear" button, sets the loading state (content hidden,
     * spinner shown, failure hidden), and wires the two lists and the diagnose button to their
     * click handlers.
     */
    @SuppressLint("InflateParams")
    private void initView(View v) {
        NavInfo.initNav(getActivity(), v, getActivity().getString(
                R.string.title_self_diagnose),
                null, 0, getActivity().getString(R.string.clear), 0, null,
                new NavInfo.OnClickRight() {
                    // Empties the selection and redraws, but keeps the current part and its
                    // symptom list on screen.
                    @Override
                    public void clickNavRight() {
                        lstSelectedSymptom.clear();
                        tvSelectedSymptom.setText("");
                        adapterPart.notifyDataSetChanged();
                        adapterSymptom.notifyDataSetChanged();
                    }
                });
        tvSelectedSymptom = (TextView) v.findViewById(R.id.selected_symptom_tv);

        layoutContent = (LinearLayout) v.findViewById(R.id.content_layout);
        layoutContent.setVisibility(View.GONE);

        pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout) v
                .findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);

        adapterPart = new PartAdapter(getActivity());
        ListView lvPart = (ListView) v.findViewById(R.id.part_lv);
        lvPart.setAdapter(adapterPart);
        lvPart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                clickPart(position);
            }
        });

        adapterSymptom = new SymptomAdapter(getActivity());
        ListView lvSymptom = (ListView) v.findViewById(R.id.symptom_lv);
        lvSymptom.setAdapter(adapterSymptom);
        lvSymptom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                clickSymptom(position);
            }
        });

        // The diagnose button runs clickDiagnose with whatever is chosen, even nothing.
        v.findViewById(R.id.start_diagnose_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickDiagnose();

                    }
                });

    }

    /**
     * Rows of part names matching lstPartAndSymptoms, with the row at currentPartPos highlighted;
     * refresh clears lstPart directly before refilling it.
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
                // Both branches set visibility and color, because a recycled row may keep the look
                // of the row it showed before.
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
     * Shows the list handed over by setLstSymptom, the current part's own list, with a radio icon
     * per row.
     */
    class SymptomAdapter extends BaseAdapter {

        private List<Symptom> lstSymptom;
        private Context context;

        SymptomAdapter(Context context) {
            lstSymptom = new ArrayList<Symptom>();
            this.context = context;
        }

        /**
         * A null list makes getCount report zero rows until setLstSymptom gives a new one.
         */
        public void clearSymptom() {
            lstSymptom = null;
        }

        public void setLstSymptom(List<Symptom> lstSymptom) {
            this.lstSymptom = lstSymptom;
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
                // Icon follows membership in the shared selection, so a symptom stays marked when
                // the user comes back to its part.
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
