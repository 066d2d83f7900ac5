/*
 * Builds the app's home screen and fills it section by section from asynchronous service replies.
 * onCreate fires the doctor, common-disease, two ad-category and interest requests, and onStart
 * asks for today's health plan on every start. Each reply comes back through refresh, which turns
 * the response data into typed lists with Gson and hands them to one update method per section.
 * Three flags, one each for diseases, doctors and health plan, gate a single switch from the
 * loading spinner to the content. A failed reply in one of those three sections shows the failure
 * view instead. The interest and ad sections never affect that switch.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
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
import net.calvaren.manhealth.model.hplan.UserPlanTask;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.model.medical.DoctorRecord;
import net.calvaren.manhealth.model.medical.SickInfo;
import net.calvaren.manhealth.model.other.AdRecord;
import net.calvaren.manhealth.model.other.InterestRecord;
import net.calvaren.manhealth.model.qa.SurveyRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.doctor.DoctorDetailActivity;
import net.calvaren.manhealth.ui.hplan.HealthPlanListActivity;
import net.calvaren.manhealth.ui.hplan.HealthPlanTaskDetailActivity;
import net.calvaren.manhealth.ui.hplan.TodayHealthPlanActivity;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;
import net.calvaren.manhealth.ui.medical.DiseaseDetailActivity;
import net.calvaren.manhealth.ui.medical.SickListActivity;
import net.calvaren.manhealth.ui.other.AdWebActivity;
import net.calvaren.manhealth.ui.personal.PersonalCenterActivity;
import net.calvaren.manhealth.ui.posture.PostureActivity;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.ui.store.GoodsListActivity;
import net.calvaren.manhealth.ui.test.SurveyDetailActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;
import net.calvaren.manhealth.utils.DisplayUtil;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * The fragment registers itself with NavInfo as the left-button listener, so a tap on the
 * navigation bar's left icon runs clickNavLeft.
 */
public class HomeFragment extends CommonFragment implements NavInfo.OnClickLeft {

    /**
     * Holds the inflated root across view recreations, so initView and every findViewById lookup
     * run only once for the fragment's life.
     */
    private View parentView;
    /**
     * Number of doctors asked for in onCreate; loadDoctors adds one item for each record returned,
     * whatever the count.
     */
    private static final int DOCTOR_NUM = 6;
    /**
     * Width of each doctor item in dp; loadDoctors converts it to pixels with DisplayUtil.dip2px
     * before adding the item.
     */
    private static final int WIDTH_DOCTOR = 84;
    /**
     * Health plan slots 1 to 3 in display order, filled once by initHealthPlanView;
     * updateHealthPlan hides every entry before showing the ones it needs.
     */
    private List<ViewGroup> lstLayoutHealthPlan;

    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Not read or written by any method shown here.
     */
    private List<SurveyRecord> lstPopulateSurvey;

    /**
     * The last parsed disease list; updateCommonSick walks it and fills lstTvCommonSick slot by
     * slot.
     */
    private List<SickInfo> lstSick;
    /**
     * The six disease labels in display order; they start hidden and a label becomes visible only
     * when a named disease lands in its slot.
     */
    private List<TextView> lstTvCommonSick;

    /**
     * The last parsed doctor list; it stays null until the first doctor reply, and loadDoctors
     * returns early while it is null or empty.
     */
    private List<DoctorRecord> doctors;

    /**
     * Carousel for ad category 0; ivAdSecond shows a single image for category 1.
     */
    private SliderLayout sliderAdFirst;
    private ImageView ivAdSecond;

    private LinearLayout layoutSearch;

    private LinearLayout layoutRecommendDoctors;

    private LinearLayout layoutInterest1;
    private LinearLayout layoutInterest2;
    private LinearLayout layoutInterest3;
    private LinearLayout layoutInterest4;

    private ImageView ivInterestIcon1;
    private ImageView ivInterestIcon2;
    private ImageView ivInterestIcon3;
    private ImageView ivInterestIcon4;

    private TextView tvInterest1;
    private TextView tvInterest2;
    private TextView tvInterest3;
    private TextView tvInterest4;

    /**
     * Each health plan slot keeps its container, title and progress text; the container is also
     * listed in lstLayoutHealthPlan so the slot can be hidden in one pass.
     */
    private ViewGroup layoutHealthPlanItem1;
    private TextView tvHealthPlan1Title;
    private TextView tvHealthPlan1Progress;

    private ViewGroup layoutHealthPlanItem2;
    private TextView tvHealthPlan2Title;
    private TextView tvHealthPlan2Progress;

    private ViewGroup layoutHealthPlanItem3;
    private TextView tvHealthPlan3Title;
    private TextView tvHealthPlan3Progress;

    private LinearLayout layoutHealthPlanList;

    /**
     * Content, spinner and failure views are switched only by initView, showContentLayout and
     * showFailedLayout.
     */
    private View layoutContent;
    private ProgressBar pbarLoading;
    /**
     * Each flag turns true when its section's reply arrives with a response object, whatever its
     * result code; showContentLayout needs all three.
     */
    private boolean isLoadedCommonSick;
    private boolean isLoadedRecommendDoctors;
    private boolean isLoadedHealthPlan;
    private LinearLayout layoutFailed;

    /**
     * The list is created here, before any view exists, so initHealthPlanView can append to it the
     * first time onCreateView runs.
     */
    public HomeFragment() {
        super();
        lstLayoutHealthPlan = new ArrayList<>();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag(), "onCreate");
        // The flags are cleared before any request goes out, so a reply can only set them to true
        // after this point.
        super.onCreate(savedInstanceState);

        // initialize loaded status for contents
        isLoadedRecommendDoctors = false;
        isLoadedCommonSick = false;
        isLoadedHealthPlan = false;

        // Every request carries tag(), the class name, and its reply comes back to refresh under
        // the matching TaskType id.
        MainService.getInstance().startGetDoctorList(tag(), DOCTOR_NUM, 0, 0);
        MedicalService.getInstance().startMedicalGetSickList(tag(), 10, 0);

        // AD
        MainService.getInstance().getAdList(tag(), String.valueOf(0));
        MainService.getInstance().getAdList(tag(), String.valueOf(1));

        // interest
        MainService.getInstance().getInterestList(tag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");
        // On the first call the layout is inflated and wired once. On later calls the cached root
        // is detached from its old container, because Android will not add a view that still has a
        // parent to a new one.
        if (parentView == null) {
            parentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home, null);
            initView(parentView);
        } else {
            // The cast relies on the cached root's parent being a ViewGroup whenever it is
            // non-null.
            ViewGroup parentGroup = (ViewGroup) parentView.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(parentView);
            }
        }

        return parentView;
    }

    /**
     * Runs on every start, not only the first, so today's plan is fetched again each time the user
     * comes back to this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainService.getInstance().getUserTodayHealthPlanList(tag());
    }

    /**
     * Looks up the three plan slots and registers each one in lstLayoutHealthPlan. Call it once
     * per inflated root, or the list gains duplicate entries.
     */
    private void initHealthPlanView(View parentView) {
        layoutHealthPlanList = (LinearLayout) parentView.findViewById(R.id.health_plan_list_layout);
        // The whole plan block stays hidden until updateHealthPlan gets at least one task.
        layoutHealthPlanList.setVisibility(View.GONE);

        layoutHealthPlanItem1 = (ViewGroup) parentView.findViewById(R.id.health_plan_1_layout);
        tvHealthPlan1Title = (TextView) parentView.findViewById(R.id.health_plan_1_title_tv);
        tvHealthPlan1Progress = (TextView) parentView.findViewById(R.id.health_plan_1_progress_tv);
        lstLayoutHealthPlan.add(layoutHealthPlanItem1);

        layoutHealthPlanItem2 = (ViewGroup) parentView.findViewById(R.id.health_plan_2_layout);
        tvHealthPlan2Title = (TextView) parentView.findViewById(R.id.health_plan_2_title_tv);
        tvHealthPlan2Progress = (TextView) parentView.findViewById(R.id.health_plan_2_progress_tv);
        lstLayoutHealthPlan.add(layoutHealthPlanItem2);

        layoutHealthPlanItem3 = (ViewGroup) parentView.findViewById(R.id.health_plan_3_layout);
        tvHealthPlan3Title = (TextView) parentView.findViewById(R.id.health_plan_3_title_tv);
        tvHealthPlan3Progress = (TextView) parentView.findViewById(R.id.health_plan_3_progress_tv);
        lstLayoutHealthPlan.add(layoutHealthPlanItem3);

        ViewGroup layoutHealthPlanMore = (ViewGroup) parentView.findViewById(R.id.health_plan_more_layout);

        parentView.findViewById(R.id.add_health_plan_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentHealthPlan = new Intent();
                intentHealthPlan.setClass(getActivity(), HealthPlanListActivity.class);
                startActivity(intentHealthPlan);
            }
        });

        layoutHealthPlanMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user id of 0 is taken as not signed in. That user goes to LoginActivity with
                // this fragment's tag as "jump-src"; a signed-in user goes straight to today's
                // plan.
                if (MainService.apiBaseParam.getUserId() == 0) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    intent.putExtra("jump-src", tag());
                    startActivity(intent);
                } else {
                    Intent intentTodayPlan = new Intent();
                    intentTodayPlan.setClass(getActivity(), TodayHealthPlanActivity.class);
                    startActivity(intentTodayPlan);
                }
            }
        });
    }

    /**
     * Wires the navigation bar, the static shortcuts, the disease labels, search, the four
     * interest slots and the health plan block. It then puts the screen into its loading state:
     * content and failure views hidden, spinner visible.
     */
    private void initView(View v) {

        // Passes this fragment as the left-click listener and R.drawable.personal_center as the
        // left icon; the other nulls and zero are left as NavInfo receives them.
        NavInfo.initNav(getActivity(), v,
                this.getActivity().getString(R.string.title_home),
                null,
                R.drawable.personal_center,
                0,
                this,
                null);

        sliderAdFirst = (SliderLayout) v.findViewById(R.id.ad_slider);
        ivAdSecond = (ImageView) v.findViewById(R.id.hot_test_slider);

        v.findViewById(R.id.quick_ask_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each shortcut tap logs an analytics event with its own id before opening the
                // target activity.
                MobclickAgent.onEvent(getActivity(), "home_quick_ask_link");
                Intent intent = new Intent();
                intent.setClass(getActivity(), AskActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.strip_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_strip_link");
                Intent intent = new Intent();
                intent.setClass(getActivity(), StripActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.posture_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_posture_link");
                Intent intent = new Intent();
                intent.setClass(getActivity(), PostureActivity.class);
                startActivity(intent);
            }
        });

        // The disease list starts empty, so the labels have a backing list before the first
        // disease reply replaces it.
        lstSick = new ArrayList<>();
        lstTvCommonSick = new ArrayList<>();
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_1_tv));
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_2_tv));
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_3_tv));
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_4_tv));
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_5_tv));
        lstTvCommonSick.add((TextView) v.findViewById(R.id.common_disease_6_tv));

        // hide textview first
        for (TextView tvSick : lstTvCommonSick) {
            tvSick.setVisibility(View.GONE);
        }

        v.findViewById(R.id.more_sick_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMoreSick(v);
            }
        });

        // doctor list
        layoutRecommendDoctors = (LinearLayout) v.findViewById(R.id.recommend_doctor_layout);

        // search
        layoutSearch = (LinearLayout) v.findViewById(R.id.search_layout);
        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSearch(v);
            }
        });

        // content layout
        layoutContent = v.findViewById(R.id.content_layout);
        // Content starts hidden and the spinner visible; only showContentLayout or
        // showFailedLayout changes this.
        layoutContent.setVisibility(View.GONE);

        pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout) v.findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);

        // Each interest slot opens GoodsListActivity with a built-in search URL and title. These
        // defaults stay in effect until updateInterestList replaces the listener with one built
        // from the server's records.
        layoutInterest1 = (LinearLayout) v.findViewById(R.id.interest_1_layout);
        layoutInterest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_interest_condom");
                Intent intent = new Intent();
                intent.setClass(getActivity(), GoodsListActivity.class);
                intent.putExtra("url", "http://s.m.taobao.com/h5?q=%E9%81%BF%E5%AD%95%E5%A5%97&search-bton=&event_submit_do_new_search_auction=1&_input_charset=utf-8&topSearch=1&atype=b&searchfrom=1&action=home%3Aredirect_app_action&from=1&ttid=");
                intent.putExtra("title", "套套");
                startActivity(intent);
            }
        });
        ivInterestIcon1 = (ImageView) v.findViewById(R.id.interest_1_icon_iv);
        tvInterest1 = (TextView) v.findViewById(R.id.interest_1_label_tv);

        layoutInterest2 = (LinearLayout) v.findViewById(R.id.interest_2_layout);
        layoutInterest2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_interest_man_use");
                Intent intent = new Intent();
                intent.setClass(getActivity(), GoodsListActivity.class);
                intent.putExtra("url", "http://s.m.taobao.com/h5?q=%E7%94%B7%E7%94%A8&search=%E6%8F%90%E4%BA%A4");
                intent.putExtra("title", "男用");
                startActivity(intent);

            }
        });
        ivInterestIcon2 = (ImageView) v.findViewById(R.id.interest_2_icon_iv);
        tvInterest2 = (TextView) v.findViewById(R.id.interest_2_label_tv);

        layoutInterest3 = (LinearLayout) v.findViewById(R.id.interest_3_layout);
        layoutInterest3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_interest_woman_use");
                Intent intent = new Intent();
                intent.setClass(getActivity(), GoodsListActivity.class);
                intent.putExtra("url", "http://s.m.taobao.com/h5?q=%E5%A5%B3%E7%94%A8&search=%E6%8F%90%E4%BA%A4&sst=1&n=20&buying=buyitnow");
                intent.putExtra("title", "女用");
                startActivity(intent);

            }
        });
        ivInterestIcon3 = (ImageView) v.findViewById(R.id.interest_3_icon_iv);
        tvInterest3 = (TextView) v.findViewById(R.id.interest_3_label_tv);

        layoutInterest4 = (LinearLayout) v.findViewById(R.id.interest_4_layout);
        layoutInterest4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_interest_fine");
                Intent intent = new Intent();
                intent.setClass(getActivity(), GoodsListActivity.class);
                intent.putExtra("url", "http://s.m.taobao.com/h5?q=%E7%B2%BE%E5%93%81%20%E9%81%BF%E5%AD%95%E5%A5%97&search=%E6%8F%90%E4%BA%A4&sst=1&n=20&buying=buyitnow");
                intent.putExtra("title", "精品");
                startActivity(intent);

            }
        });
        ivInterestIcon4 = (ImageView) v.findViewById(R.id.interest_4_icon_iv);
        tvInterest4 = (TextView) v.findViewById(R.id.interest_4_label_tv);

        // Runs after the common views are wired, so all of initView's lookups happen against the
        // same freshly inflated root.
        initHealthPlanView(v);
    }

    /**
     * Rebuilds the doctor row from scratch. removeAllViews runs first, so a second doctor reply
     * replaces the row instead of appending to it.
     */
    private void loadDoctors() {
        if (doctors == null || doctors.size() == 0) {
            return;
        }

        layoutRecommendDoctors.removeAllViews();
        for (DoctorRecord dr : doctors) {

            // Each item is inflated without a parent and gets its layout parameters when addView
            // is called: a fixed width and wrap-content height.
            LinearLayout layoutDoctorItem = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.doctor_item, null);
            TextView tvName = (TextView) layoutDoctorItem.findViewById(R.id.name_tv);
            tvName.setText(dr.getName());
            TextView tvHospital = (TextView) layoutDoctorItem.findViewById(R.id.hospital_tv);
            tvHospital.setText(dr.getHospitalName());

            final ImageView ivDoctor = (ImageView) layoutDoctorItem.findViewById(R.id.avatar_iv);

            // The bundled default avatar is cropped to a square and then made circular, so every
            // item shows a round placeholder before its own photo loads.
            Bitmap bmpSrc = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
            Bitmap dstBmp = ImageUtil.cropToSquare(bmpSrc);
            ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));

            layoutRecommendDoctors.addView(layoutDoctorItem, new LinearLayout.LayoutParams(DisplayUtil.dip2px(getActivity(), WIDTH_DOCTOR), ViewGroup.LayoutParams.WRAP_CONTENT));

            layoutDoctorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loop variable is captured per iteration, so each item's click opens the
                    // doctor it was built for.
                    clickDoctor(v, dr);
                }
            });

            String avatar = dr.getAvatarUrl();
            // Records with a null or empty avatar keep the placeholder, because no download is
            // started for them.
            if (avatar != null && avatar.length() > 0) {
                // The relative avatar path is resolved to a full URL under the "a" category, and
                // the image is loaded without a target view. The listener therefore sets the
                // bitmap on the captured ImageView itself.
                ImageLoader.getInstance().loadImage(FileService.getInstance().getRemoteUrl("a", avatar), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Log.d(tag(), "onLoadingStarted - " + imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.d(tag(), "onLoadingFailed - " + imageUri + "|" + failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.d(tag(), "onLoadingComplete - " + imageUri);
                        Bitmap dstBmp = ImageUtil.cropToSquare(loadedImage);
                        ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.d(tag(), "onLoadingCancelled - " + imageUri);
                    }
                });
            }
        }
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "taskType: " + taskTypeId);
        switch (taskTypeId) {
            case TaskType.INTEREST_LIST:
                // interest list
                if (params != null && params.get("api-resp-result") != null) {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("goods")) {
                            // The "goods" value is written back to JSON and parsed with a
                            // TypeToken. The TypeToken keeps the element type, which erasure
                            // drops, so Gson builds InterestRecord objects and not generic maps.
                            String jsonGoods = gson.toJson(apr.getData().get("goods"));
                            List<InterestRecord> lstInterest = gson.fromJson(jsonGoods, new TypeToken<List<InterestRecord>>() {
                            }.getType());
                            // An empty or missing list leaves the four built-in interest slots as
                            // they are.
                            if (lstInterest != null && lstInterest.size() > 0) {
                                updateInterestList(lstInterest);
                            }
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }
                break;
            case TaskType.HPLAN_TODAY_LIST:
                // today's health plan list
                if (params != null && params.get("api-resp-result") != null) {
                    // The flag is set before the result code is checked, so an error code still
                    // counts as loaded and lets the page appear without a plan block.
                    isLoadedHealthPlan = true;
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("plans")) {
                            String jsonPlans = gson.toJson(apr.getData().get("plans"));
                            List<UserPlanTask> lstPlan = gson.fromJson(jsonPlans, new TypeToken<List<UserPlanTask>>() {
                            }.getType());
                            // If "plans" is absent, updateHealthPlan is not called and the plan
                            // block keeps whatever it last showed.
                            if (lstPlan != null) {
                                updateHealthPlan(lstPlan);
                            }
                        }
                        showContentLayout();
                    } else {
                        showContentLayout();
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    // A missing response for this gated section shows the failure view, unless all
                    // three sections had already been marked loaded.
                    showFailedLayout();
                    return false;
                }
                break;
            case TaskType.OTHER_AD_LIST:
                // ad list
                if (params != null && params.get("api-resp-result") != null) {
                    // The task item returned with the reply carries the category string passed to
                    // getAdList, so both ad replies can share this one task type.
                    MABTaskItem taskItem = (MABTaskItem) params.get("task");
                    if (taskItem != null && taskItem.getExtraParam() != null) {
                        // Integer.valueOf parses the category, for example "1" becomes 1; a value
                        // that is not numeric throws NumberFormatException out of refresh.
                        int adCat = Integer.valueOf(taskItem.getExtraParam());

                        ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                        if (apr.getResult() == 0) {
                            if (apr.getData() != null && apr.getData().containsKey("ads")) {
                                String jsonAd = gson.toJson(apr.getData().get("ads"));
                                List<AdRecord> lstAd = gson.fromJson(jsonAd, new TypeToken<List<AdRecord>>() {
                                }.getType());

                                // Category 0 fills the carousel and sets its slide time to 5000
                                // ms; category 1 fills the single image; any other category is
                                // parsed but not shown.
                                if (adCat == 0) {
                                    updateAdLayout(sliderAdFirst, lstAd);
                                    sliderAdFirst.setDuration(5000);
                                } else if (adCat == 1) {
                                    updateAdSecondLayout(lstAd);
                                }
                            }
                        }
                    } else {
                        Log.w(tag(), "receive invalid response!!!");
                        return false;
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }
                break;
            case TaskType.MEDICAL_SICK_LIST:
                // common sick list
                if (params != null && params.get("api-resp-result") != null) {
                    // As with the plan reply, the flag is set before the result code is checked,
                    // so a failed lookup with a response object still counts toward revealing the
                    // page.
                    isLoadedCommonSick = true;
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("sicks")) {
                            String jsonSicks = gson.toJson(apr.getData().get("sicks"));
                            // lstSick is replaced outright. The earlier empty list from initView
                            // is discarded, and updateCommonSick reads only the new one.
                            lstSick = gson.fromJson(jsonSicks, new TypeToken<List<SickInfo>>() {
                            }.getType());
                            updateCommonSick();
                        }

                    }
                    showContentLayout();
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    showFailedLayout();
                    return false;
                }
                break;
            case TaskType.MEDICAL_DOCTOR_LIST:
                // recommended doctor list
                if (params != null && params.get("api-resp-result") != null) {
                    // The doctor flag follows the same rule: any reply with a response object
                    // marks the section as loaded.
                    isLoadedRecommendDoctors = true;
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("doctors")) {
                            String jsonDoctors = gson.toJson(apr.getData().get("doctors"));
                            // The parsed list is stored in the field so that loadDoctors, and
                            // every item's click handler, can reach the records.
                            doctors = gson.fromJson(jsonDoctors, new TypeToken<List<DoctorRecord>>() {
                            }.getType());
                            loadDoctors();
                        }
                    }
                    showContentLayout();
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    showFailedLayout();
                    return false;
                }
                break;
            default:
                // Unrelated task types are acknowledged with true without touching the screen.
                return true;
        }
        return true;
    }

    /**
     * Routes an ad tap by its type. Type 1 opens a web page only when the URL starts with "http".
     * Type 2 opens a survey, with the content id passed as a string. Type 3 opens a knowledge
     * article built from the ad's fields. Any other type does nothing.
     */
    private void jumpToAdTarget(AdRecord ad) {
        switch (ad.getType()) {
            case 1:
                if (ad.getUrl() != null && ad.getUrl().startsWith("http")) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AdWebActivity.class);
                    intent.putExtra("ad-url", ad.getUrl());
                    intent.putExtra("title", ad.getTitle());
                    startActivity(intent);
                }
                break;
            case 2:
                Intent intent = new Intent();
                intent.setClass(getActivity(), SurveyDetailActivity.class);
                intent.putExtra("survey-id", String.valueOf(ad.getContentId()));
                intent.putExtra("survey-name", ad.getTitle());
                intent.putExtra("survey-desc", ad.getDesc());
                intent.putExtra("survey-icon", ad.getIcon());
                startActivity(intent);
                break;
            case 3:
                Intent kIntent = new Intent();
                kIntent.setClass(getActivity(), KnowledgeDetailWebActivity.class);
                // Only id, thumbnail and title are copied into the KnowledgeRecord sent to the
                // detail screen; the receiving activity gets no other fields from the ad.
                KnowledgeRecord kr = new KnowledgeRecord();
                kr.setId(ad.getContentId());
                kr.setThumbUrl(ad.getIcon());
                kr.setTitle(ad.getTitle());
                kIntent.putExtra("knowledge", kr);
                startActivity(kIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one slide for each ad that has an icon and skips the rest. Slides are appended to
     * whatever the carousel already holds, so a second category-0 reply adds more slides.
     */
    private void updateAdLayout(SliderLayout sliderLayout, List<AdRecord> lstAd) {
        if (lstAd != null && lstAd.size() > 0) {
            for (final AdRecord ad : lstAd) {
                if (ad.getIcon() != null) {
                    DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                    // Icon paths are resolved under the "ad" category before the slider loads
                    // them.
                    sliderView.image(FileService.getInstance().getRemoteUrl("ad", ad.getIcon()));
                    // Each slide's listener captures its own AdRecord, so a tap logs the "home_ad"
                    // event and then routes through jumpToAdTarget for that ad.
                    sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView baseSliderView) {
                            MobclickAgent.onEvent(getActivity(), "home_ad");
                            jumpToAdTarget(ad);
                        }
                    });
                    sliderLayout.addSlider(sliderView);
                }
            }
        }
    }

    /**
     * Shows only the first record with a non-empty icon. The break stops the loop there, so later
     * records are ignored even when the first ones lack an icon.
     */
    private void updateAdSecondLayout(List<AdRecord> lstAd) {
        if (lstAd != null && lstAd.size() > 0) {
            for (final AdRecord adRecord : lstAd) {
                if (adRecord != null && adRecord.getIcon() != null && adRecord.getIcon().length() > 0) {
                    String adUrl = FileService.getInstance().getRemoteUrl("ad", adRecord.getIcon());
                    ImageLoader.getInstance().displayImage(adUrl, ivAdSecond);
                    ivAdSecond.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            jumpToAdTarget(adRecord);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Replaces the built-in click targets and labels of up to four slots with server records, in
     * list order. With two records, for example, slots 1 and 2 change and slots 3 and 4 keep their
     * defaults.
     */
    private void updateInterestList(List<InterestRecord> lstInterest) {
        if (lstInterest == null || lstInterest.size() <= 0) {
            return;
        }

        //first
        final InterestRecord firstInterest = lstInterest.get(0);
        layoutInterest1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "home_interest_condom");
                Intent intent = new Intent();
                intent.setClass(getActivity(), GoodsListActivity.class);
                intent.putExtra("url", firstInterest.getLink());
                intent.putExtra("title", firstInterest.getName());
                startActivity(intent);

            }
        });
        tvInterest1.setText(firstInterest.getName());
        // Icons are loaded only when they start with "http:", so a relative path or an https
        // address leaves the slot's layout icon in place.
        if (firstInterest.getIcon() != null && firstInterest.getIcon().startsWith("http:")) {
            ImageLoader.getInstance().displayImage(firstInterest.getIcon(), ivInterestIcon1);
        }

        //second
        if (lstInterest.size() > 1) {
            final InterestRecord secondInterest = lstInterest.get(1);
            layoutInterest2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "home_interest_condom");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GoodsListActivity.class);
                    intent.putExtra("url", secondInterest.getLink());
                    intent.putExtra("title", secondInterest.getName());
                    startActivity(intent);

                }
            });
            tvInterest2.setText(secondInterest.getName());
            if (secondInterest.getIcon() != null && secondInterest.getIcon().startsWith("http:")) {
                ImageLoader.getInstance().displayImage(secondInterest.getIcon(), ivInterestIcon2);
            }
        }

        //third
        if (lstInterest.size() > 2) {
            final InterestRecord thirdInterest = lstInterest.get(2);
            layoutInterest3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "home_interest_condom");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GoodsListActivity.class);
                    intent.putExtra("url", thirdInterest.getLink());
                    intent.putExtra("title", thirdInterest.getName());
                    startActivity(intent);

                }
            });
            tvInterest3.setText(thirdInterest.getName());
            if (thirdInterest.getIcon() != null && thirdInterest.getIcon().startsWith("http:")) {
                ImageLoader.getInstance().displayImage(thirdInterest.getIcon(), ivInterestIcon3);
            }
        }

        //fourth
        if (lstInterest.size() > 3) {
            final InterestRecord fourthInterest = lstInterest.get(3);
            layoutInterest4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "home_interest_condom");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), GoodsListActivity.class);
                    intent.putExtra("url", fourthInterest.getLink());
                    intent.putExtra("title", fourthInterest.getName());
                    startActivity(intent);

                }
            });
            tvInterest4.setText(fourthInterest.getName());
            if (fourthInterest.getIcon() != null && fourthInterest.getIcon().startsWith("http:")) {
                ImageLoader.getInstance().displayImage(fourthInterest.getIcon(), ivInterestIcon4);
            }
        }

    }

    /**
     * Hides all three plan slots, then shows one slot per task up to three; extra tasks are not
     * shown. With two tasks, slots 1 and 2 become visible and slot 3 stays hidden from the first
     * pass.
     */
    public void updateHealthPlan(List<UserPlanTask> planTasks) {
        for (ViewGroup group : lstLayoutHealthPlan) {
            group.setVisibility(View.GONE);
        }
        // An empty or null list hides the whole block, including the add and more controls inside
        // it.
        if (planTasks == null || planTasks.size() == 0) {
            layoutHealthPlanList.setVisibility(View.GONE);
        } else {
            layoutHealthPlanList.setVisibility(View.VISIBLE);

            final UserPlanTask firstPlanTask = planTasks.get(0);
            layoutHealthPlanItem1.setVisibility(View.VISIBLE);
            tvHealthPlan1Title.setText(firstPlanTask.getPlanName());
            // The progress text puts the task period number inside a fixed day label, so a period
            // of 3 shows that number between the label's two parts.
            tvHealthPlan1Progress.setText("第 " + firstPlanTask.getTaskPeriod() + " 天");

            // A finished task draws both its title and its progress in the finished color. Both
            // colors are set in each branch, so a reused slot never keeps the previous task's
            // color.
            if (firstPlanTask.isTaskStatus()) {
                tvHealthPlan1Progress.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                tvHealthPlan1Title.setTextColor(getResources().getColor(R.color.list_item_title_finished));
            } else {
                tvHealthPlan1Progress.setTextColor(getResources().getColor(R.color.list_item_title));
                tvHealthPlan1Title.setTextColor(getResources().getColor(R.color.list_item_title));
            }

            // The listener captures the task shown in this slot; a later update installs a new
            // listener along with the new text.
            layoutHealthPlanItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jumpToPlanTaskDetail(firstPlanTask);
                }
            });

            if (planTasks.size() > 1) {
                final UserPlanTask secondPlanTask = planTasks.get(1);
                layoutHealthPlanItem2.setVisibility(View.VISIBLE);
                tvHealthPlan2Title.setText(secondPlanTask.getPlanName());
                tvHealthPlan2Progress.setText("第 " + secondPlanTask.getTaskPeriod() + " 天");
                if (secondPlanTask.isTaskStatus()) {
                    tvHealthPlan2Progress.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                    tvHealthPlan2Title.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                } else {
                    tvHealthPlan2Progress.setTextColor(getResources().getColor(R.color.list_item_title));
                    tvHealthPlan2Title.setTextColor(getResources().getColor(R.color.list_item_title));
                }

                layoutHealthPlanItem2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPlanTaskDetail(secondPlanTask);
                    }
                });
            }

            if (planTasks.size() > 2) {
                final UserPlanTask thirdPlanTask = planTasks.get(2);
                layoutHealthPlanItem3.setVisibility(View.VISIBLE);
                tvHealthPlan3Title.setText(thirdPlanTask.getPlanName());
                tvHealthPlan3Progress.setText("第 " + thirdPlanTask.getTaskPeriod() + " 天");
                if (thirdPlanTask.isTaskStatus()) {
                    tvHealthPlan3Progress.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                    tvHealthPlan3Title.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                } else {
                    tvHealthPlan3Progress.setTextColor(getResources().getColor(R.color.list_item_title));
                    tvHealthPlan3Title.setTextColor(getResources().getColor(R.color.list_item_title));
                }

                layoutHealthPlanItem3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPlanTaskDetail(thirdPlanTask);
                    }
                });
            }
        }
    }

    /**
     * Passes the task, plan and user-plan ids, plus the plan name, to the detail screen under the
     * keys it reads.
     */
    private void jumpToPlanTaskDetail(UserPlanTask planTask) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HealthPlanTaskDetailActivity.class);
        intent.putExtra("task_id", planTask.getTaskId());
        intent.putExtra("plan_id", planTask.getPlanId());
        intent.putExtra("plan_name", planTask.getPlanName());
        intent.putExtra("user_plan_id", planTask.getUserPlanId());
        startActivity(intent);
    }

    /**
     * Reveals the page only when the disease, doctor and plan flags are all true. If doctors
     * arrive first and then diseases, nothing changes; the plan reply then reveals the content and
     * hides both the spinner and the failure view.
     */
    private void showContentLayout() {
        if (isLoadedCommonSick && isLoadedRecommendDoctors && isLoadedHealthPlan) {
            layoutContent.setVisibility(View.VISIBLE);
            pbarLoading.setVisibility(View.GONE);
            layoutFailed.setVisibility(View.GONE);
        }
    }

    private void showFailedLayout() {
        // A gated section is marked loaded only when its answer arrives, so the failure view is
        // shown whenever one of them fails before the page has been revealed.
        if (!(isLoadedCommonSick && isLoadedHealthPlan && isLoadedRecommendDoctors)) {
            pbarLoading.setVisibility(View.GONE);
            layoutFailed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs disease entries with label slots by position. A null or unnamed entry still uses up
     * its slot, which then stays hidden: for entries A, null, C, slot 1 shows A, slot 2 stays
     * hidden and slot 3 shows C.
     */
    private void updateCommonSick() {
        int idx = 0;
        for (final SickInfo sickInfo : lstSick) {
            if (sickInfo != null && sickInfo.getName() != null && sickInfo.getName().length() > 0) {
                TextView tvSick = lstTvCommonSick.get(idx);
                tvSick.setVisibility(View.VISIBLE);
                tvSick.setText(sickInfo.getName());
                tvSick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler reads id, name and standard code from the captured record
                        // when tapped, not when the label is filled.
                        clickCommonSick(v, sickInfo.getId(), sickInfo.getName(), sickInfo.getStdCode());
                    }
                });
            }

            ++idx;
            // The loop stops once every label slot has been used, so a list longer than six
            // entries never indexes past lstTvCommonSick.
            if (idx == lstTvCommonSick.size()) {
                break;
            }
        }
    }

    @Override
    public void clickNavLeft() {
        MobclickAgent.onEvent(getActivity(), "home_personal_icon");
        Intent intent = new Intent();
        intent.setClass(getActivity(), PersonalCenterActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the class's full name. It is used as the log tag, as the tag on every service
     * request, and as the "jump-src" extra for the login screen.
     */
    @Override
    protected String tag() {
        return HomeFragment.class.getName();
    }

    /******************************************
     * Click Handle
     *******************************************/

    public void clickCommonSick(View view, int sickId, String sickName, String sickCode) {
        MobclickAgent.onEvent(getActivity(), "home_common_sick_item");
        Intent intent = new Intent();
        intent.setClass(getActivity(), DiseaseDetailActivity.class);
        intent.putExtra("sick-id", sickId);
        intent.putExtra("sick-name", sickName);
        intent.putExtra("sick-code", sickCode);
        startActivity(intent);
    }

    /**
     * Opens the doctor detail screen with only the id and name, taken from the record captured in
     * loadDoctors.
     */
    public void clickDoctor(View v, DoctorRecord dr) {
        MobclickAgent.onEvent(getActivity(), "home_recommend_doctor_item");
        Intent intent = new Intent();
        intent.setClass(getActivity(), DoctorDetailActivity.class);
        intent.putExtra("doctor-id", dr.getId());
        intent.putExtra("doctor-name", dr.getName());
        startActivity(intent);
    }

    /**
     * Unlike the other click handlers here, search opens its screen without logging an analytics
     * event.
     */
    public void clickSearch(View view) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HealthSearchActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the full disease list from the "more" link under the six common-disease labels.
     */
    public void clickMoreSick(View view) {
        MobclickAgent.onEvent(getActivity(), "home_common_sick_more");
        Intent intent = new Intent();
        intent.setClass(getActivity(), SickListActivity.class);
        startActivity(intent);
    }

}
