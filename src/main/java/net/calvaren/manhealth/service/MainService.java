/*
 * Runs the app's server requests in the background and routes each result back to a UI component
 * registered under a name. Most start… and get… methods check their arguments, pack them into a
 * MABTaskItem and pass it to ServiceTask. ServiceTask finds the MHealthApi method named for the
 * task type in taskTypeMethod, calls it by reflection with the shared apiBaseParam, and posts the
 * result to serviceCallbackHandler. That handler calls refresh on the ITaskCallback registered
 * under the item's activity name. Image download and upload use their own AsyncTasks and call
 * refresh themselves. init stores the context, initialises the other services and either reuses a
 * saved session token or starts a retrying background fetch of a new one; the class also keeps a
 * stack of open activities and a list of event listeners.
 */
package net.calvaren.manhealth.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import net.calvaren.manhealth.api.ApiBaseParam;
import net.calvaren.manhealth.api.ApiConst;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.service.push.PushNotificationManager;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;
import net.calvaren.manhealth.utils.HashUtil;

/**
 * Environment singletone to maintain task access
 */
public class MainService {
    private static String TAG = MainService.class.getName();
    /**
     * Static context. init sets it, and the token task sets it again from its argument.
     * startGetTokenTask passes this same field to the token task, so it is null if that runs
     * before init.
     */
    private static Context context;
    /**
     * service types
     */
    public static final String AVATAR = "a";
    public static final String KNOWLEDGE = "k";
    public static final String SNS = "sns";
    public static final String AD = "ad";
    public static final String HPLAN = "hplan";
    public static final String POSTURE = "posture";
    public static final String TEST = "test";

    /**
     * Holds three of the service type keys; AD, HPLAN, POSTURE and TEST are not in it.
     */
    public static final String[] ALL_SVC_TYPE = {KNOWLEDGE, SNS, AVATAR};

    //===========================================================
    //common service return code
    public static final int RET_START_SVC_NEED_AUTH = -10;


    //===========================================================

    //===========================================================
    //the key to isolate params of message
    /**
     * the name of component used to process the message
     */
    public static final String MSG_PARAM_COMP = "comp";
    /**
     * the task item used to create the task
     */
    public static final String MSG_PARAM_TASK = "task";
    /**
     * the result of http request
     */
    public static final String MSG_PARAM_API_RESP = "api-resp-result";
    //===========================================================



    /**
     * api base parameters
     */
    public static ApiBaseParam apiBaseParam;

    /**
     * Activities in the order they were pushed. Popping also finishes the activity, while
     * removeActivity only drops it from the stack.
     */
    private Stack<Activity> activityStack = new Stack<Activity>();
    /**
     * Fetches a session token in two steps: it first reads the server time, then asks for a token
     * with that time. It retries until it succeeds. An AsyncTask instance can run only once, so
     * this field can be started at most once per MainService.
     */
    private AsyncTask<Context, Integer, String> taskGetToken = new AsyncTask<Context, Integer, String>() {

        @Override
        protected String doInBackground(Context... contexts) {
            Context context = contexts[0];
            MainService.context = context;
            ApiResponseResult apr;
            String token = null;
            // The loop has no attempt limit. For example, if the network is down for a minute,
            // about six attempts fail, each followed by a 10-second wait, before one succeeds.
            while (true) {
                apr = MHealthApi.getTime(apiBaseParam);
                if (apr != null && apr.getResult() == 0 && apr.getData() != null) {
                    // The server time is read as a Double and truncated to a long, so 1.5E9
                    // becomes 1500000000. That value is the second argument to getToken.
                    Long sysTime = ((Double)apr.getData().get("time")).longValue();
                    apr = MHealthApi.getToken(apiBaseParam, sysTime);
                    if (apr != null && apr.getResult() == 0 && apr.getData() != null) {
                        token = (String)apr.getData().get("token");
                        if (token != null) {
                            break;
                        }
                    }
                }

                // Reached by every failed attempt: a null response, a non-zero result, missing
                // data or a null token. Each one waits 10,000 ms before the next try.
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    token = null;
                    break;
                }
            }

            return token;

        }

        @Override
        protected void onPostExecute(String token) {
            // Runs on the UI thread after doInBackground. The token goes into apiBaseParam for
            // every later API call. It is also saved with the current time in millis, which init
            // later checks against the 15-day reuse window.
            if (token != null) {
                Log.d(TAG, "get token");
                apiBaseParam.setSessionToken(token);
                MHealthConfig.getInstance().setLastToken(token);
                MHealthConfig.getInstance().setLastTokenTime(Calendar.getInstance().getTimeInMillis());
            }
        }
    };


    /**
     * One callback per component name. Registering a second callback under the same name replaces
     * the first.
     */
    private Map<String, ITaskCallback> regedServiceCallbackComponent = new HashMap<String, ITaskCallback>();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * MainService, which is the first caller of getInstance. Every refresh delivered through here,
     * from ServiceTask or notifyTaskFinish, runs on that thread.
     */
    private Handler serviceCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage - "+msg);
            Bundle bundle = msg.getData();
            if (bundle == null) {
                Log.w(TAG, "bundle is null!!!");
            } else {

                String componentName = bundle.getString(MSG_PARAM_COMP);
                // The lookup happens when the message is delivered, not when the task starts. If a
                // component unregisters while its request is in flight, the result is only logged
                // and then dropped.
                ITaskCallback component = getServiceCallbackComponent(componentName);
                if (component == null) {
                    Log.e(TAG, "not found component "+componentName + "|msg: "+msg.what);
                } else {
                    // The map gets MSG_PARAM_API_RESP only when the API returned a non-null
                    // object. A null response therefore reaches refresh as a map without that key,
                    // not as a null value.
                    Map<String, Object> params = new HashMap<String, Object>();
                    if (bundle.getSerializable(MSG_PARAM_TASK) != null) {
                        params.put(MSG_PARAM_TASK, bundle.getSerializable(MSG_PARAM_TASK));
                    }
                    if (msg.obj != null) {
                        params.put(MSG_PARAM_API_RESP, msg.obj);
                    }
                    // msg.what carries the task type id, so components tell their results apart by
                    // comparing it with TaskType constants.
                    component.refresh(msg.what, params);
                }
            }
        }
    };

    // task type id -> name of the MHealthApi method that handles it
    private static Map<Integer, String> taskTypeMethod = new HashMap<Integer, String>();
    static {
        // Each id here is also the msg.what passed to ITaskCallback.refresh. An id without an
        // entry makes ServiceTask return without any callback. ASYNC_DOWNLOAD_IMAGE and
        // SNS_UPLOAD_IMAGE are used directly by the image download and upload callbacks and have
        // no entry here.
        taskTypeMethod.put(TaskType.COMMIT_DEVICE, "commitDevice");
        // Each value must be the name of a public MHealthApi method taking exactly (ApiBaseParam,
        // Map). A misspelt name fails only at run time, inside ServiceTask, and the component then
        // gets no callback.
        taskTypeMethod.put(TaskType.LOGIN, "userLogin");
        taskTypeMethod.put(TaskType.REGISTER, "userRegister");
        taskTypeMethod.put(TaskType.GET_CAPTCHA, "getCaptcha");
        taskTypeMethod.put(TaskType.GET_AUTH_CODE_OF_PASSWORD, "getAuthCodeOfPassword");
        taskTypeMethod.put(TaskType.RESET_PASSWORD_WITH_CODE, "resetPasswordWithCode");
        taskTypeMethod.put(TaskType.CHANGE_PASSWORD, "changePassword");

        taskTypeMethod.put(TaskType.U_FAVOR_ADD, "userFavorContent");
        taskTypeMethod.put(TaskType.U_FAVOR_DEL, "userUnfavorContent");
        taskTypeMethod.put(TaskType.U_FAVORED_CONTENT, "userFavoredContent");
        taskTypeMethod.put(TaskType.U_FAVOR_LIST, "userFavorList");
        taskTypeMethod.put(TaskType.U_STRIP, "userStrip");

        taskTypeMethod.put(TaskType.QA_SURVEY_LIST, "qaSurveyList");
        taskTypeMethod.put(TaskType.QA_SURVEY_HIS_LIST, "qaSurveyHisList");
        taskTypeMethod.put(TaskType.QA_SURVEY_USER_RECORD, "qaUserSurveyRecord");
        taskTypeMethod.put(TaskType.QA_SURVEY_USER_LATEST, "qaUserLatestSurvey");
        taskTypeMethod.put(TaskType.QA_SURVEY_USER_REPORT_REMOVE, "qaRemoveUserReport");
        taskTypeMethod.put(TaskType.QA_SURVEY_POPULAR_LIST, "qaSurveyPopularList");

        taskTypeMethod.put(TaskType.SNS_PUBLISH_TOPIC, "snsPublishTopic");
        taskTypeMethod.put(TaskType.SNS_TOPIC_LIST, "snsTopicList");
        taskTypeMethod.put(TaskType.SNS_TOPIC_REVERT_LIST, "snsTopicRevertList");
        taskTypeMethod.put(TaskType.SNS_SEND_REVERT, "snsSendRevert");
        taskTypeMethod.put(TaskType.SNS_TOPIC_REMOVE, "snsTopicRemove");
        taskTypeMethod.put(TaskType.SNS_TOPIC_INFO, "snsTopic");

        taskTypeMethod.put(TaskType.MEDICAL_SICK_INFO, "medicalSickInfo");
        taskTypeMethod.put(TaskType.MEDICAL_SICK_LIST, "medicalSickList");
        taskTypeMethod.put(TaskType.MEDICAL_SICK_MEDICINE_LIST, "medicalSickMedicineList");
        taskTypeMethod.put(TaskType.MEDICAL_SICK_HOSPITAL_LIST, "medicalSickHospitalList");
        taskTypeMethod.put(TaskType.MEDICAL_BODY_PART_LIST, "medicalPartList");
        taskTypeMethod.put(TaskType.MEDICAL_SYMPTOMS_OF_PART, "medicalSymptomsOfPart");
        taskTypeMethod.put(TaskType.MEDICAL_SYMPTOMS_OF_ALL_PARTS, "medicalSymptomsOfAllParts");
        taskTypeMethod.put(TaskType.MEDICAL_SICK_CHECK, "medicalSickCheck");
        taskTypeMethod.put(TaskType.SNS_RELATION_QUESTIONS, "snsRelationQuestions");

        taskTypeMethod.put(TaskType.MEDICAL_DOCTOR_LIST, "medicalDoctorList");
        taskTypeMethod.put(TaskType.MEDICAL_DOCTOR_INFO, "medicalDoctorInfo");

        taskTypeMethod.put(TaskType.KNOWLEDGE_CONTENT_LIST, "knowledgeContentList");
		taskTypeMethod.put(TaskType.KNOWLEDGE_CONTENT_DETAIL, "knowledgeDetail");
        taskTypeMethod.put(TaskType.SETTING_COMMIT_FEEDBACK, "settingCommitFeedback");

        taskTypeMethod.put(TaskType.POSTURE_TASK_LIST, "getPostureTaskList");
        taskTypeMethod.put(TaskType.POSTURE_TASK_DEAL, "postureTaskDeal");
        taskTypeMethod.put(TaskType.POSTURE_MEDAL_LIST, "postureUserMedalList");

        taskTypeMethod.put(TaskType.HPLAN_CURR_LIST, "healthPlanUserList");
        taskTypeMethod.put(TaskType.HPLAN_DETAIL, "healthPlanDetail");
        taskTypeMethod.put(TaskType.HPLAN_USER_ADD_PLAN, "healthPlanAdd");
        taskTypeMethod.put(TaskType.HPLAN_USER_DEL_PLAN, "healthPlanDel");
        taskTypeMethod.put(TaskType.HPLAN_TODAY_LIST, "healthPlanToday");
        taskTypeMethod.put(TaskType.HPLAN_TASK_DETAIL, "healthPlanTaskDetail");
        taskTypeMethod.put(TaskType.HPLAN_TASK_FINISH, "healthPlanTaskFinish");
        taskTypeMethod.put(TaskType.HPLAN_HISTORY_PLAN_LIST, "healthPlanHistory");
        taskTypeMethod.put(TaskType.HPLAN_HISTORY_TASK_LIST, "healthPlanHistoryTask");
        taskTypeMethod.put(TaskType.HPLAN_USER_EVALUATE, "healthPlanUserEvaluate");

        taskTypeMethod.put(TaskType.OTHER_AD_LIST, "getAdList");
        taskTypeMethod.put(TaskType.INTEREST_LIST, "getInterestList");

    }

    /**
     * CopyOnWriteArrayList lets ServiceTask iterate on a background thread while other threads
     * register or unregister listeners. Each iteration works on a snapshot and cannot throw
     * ConcurrentModificationException.
     */
    private List<IEventCallback> eventCompLst = new CopyOnWriteArrayList<IEventCallback>();
    // task type id -> event type broadcast to event components when the task finishes
    private static Map<Integer, Integer> taskMapEventType = new HashMap<Integer, Integer>();
    static {
        // Only KNOWLEDGE_CONTENT_LIST raises an event, K_UPD_CONTENT_LIST. ServiceTask ignores an
        // event type of 0 or less.
        taskMapEventType.put(TaskType.KNOWLEDGE_CONTENT_LIST, EventType.K_UPD_CONTENT_LIST);

    }

    /**
     * Builds the single instance lazily on the first call. The static apiBaseParam is built at the
     * same moment, with app id 1000, user id 0 and login status 0.
     */
    public static MainService getInstance() {
        if (instance == null) {
            instance = new MainService();
            // User id 0 is the value asyncUploadSnsImage(File) treats as not logged in. It stays 0
            // until other code changes it.
            apiBaseParam = new ApiBaseParam();
            apiBaseParam.setAppId(1000);
            apiBaseParam.setAppToken("YOUR_APP_TOKEN");
            apiBaseParam.setUserId(0);
            apiBaseParam.setLoginStatus(0);
        }
        return instance;
    }

    private static MainService instance;

    public void pushActivity(Activity aty)
    {
        activityStack.add(aty);
    }

    public void popActivity()
    {
        // Stack.pop throws EmptyStackException on an empty stack. popAllActivity checks emptiness
        // first, but direct callers must do the same.
        Activity activity  = activityStack.pop();
        activity.finish();
    }

    /**
     * Drops the activity without calling finish, for an activity that is closing on its own. A
     * null argument is ignored.
     */
    public void removeActivity(Activity activity){
        if(activity != null)
        {
            activityStack.remove(activity);
        }
    }
    /**
     * Finishes activities from the most recently pushed down to the first. The stack is empty
     * afterwards.
     */
    public void popAllActivity()
    {
        while (!activityStack.empty()){
            popActivity();
        }
    }
    public Activity topActivity()
    {
        // Returns null for an empty stack instead of letting peek throw EmptyStackException.
        return (activityStack == null || activityStack.size() == 0)?null:activityStack.peek();
    }

    /**
     * The context is stored before the sub-services start, so startGetTokenTask further down
     * receives a non-null context.
     */
    public void init(Context context) {
        MainService.context = context;
        FileService.getInstance().init(context);
        UserService.getInstance().init(context);
        KnowledgeService.getInstance().init(context);
        SurveyService.getInstance().init(context);
        MedicalService.getInstance().init(context);
        PostureService.getInstance().init(context);

        long lastTokenTime = MHealthConfig.getInstance().getLastTokenTime();
        boolean alreadyToken = false;
        // A saved time of 0 means no token was ever stored. For example, a token saved 10 days ago
        // gives 864,000,000 ms, below 1,296,000,000 (15 × 86,400,000), so it is reused. At 16 days
        // the gap is 1,382,400,000 and a new token is fetched.
        if (lastTokenTime > 0) {
            Calendar calNow = Calendar.getInstance();
            // a stored token is reused for 15 days
            if (calNow.getTimeInMillis() - lastTokenTime < 1296000000L) {
                // An expired window or an empty stored token both fall through to a fresh fetch
                // below.
                if (MHealthConfig.getInstance().getLastToken().length() > 0) {
                    apiBaseParam.setSessionToken(MHealthConfig.getInstance().getLastToken());
                    alreadyToken = true;
                }
            }
        }
        // Auto-login is switched off whenever no stored token could be reused, and the background
        // fetch is started.
        if (!alreadyToken) {
            MHealthConfig.getInstance().setAutoLogin(false);
            startGetTokenTask();
        }

        PushNotificationManager.getInstance().init();

    }

    /**
     * comp must equal the activity name carried in the MABTaskItem, because the handler and the
     * image callbacks look components up by that string.
     */
    public void regServiceCallbackComponent(String comp, ITaskCallback component) {
        regedServiceCallbackComponent.put(comp, component);
    }

    public void unregServiceCallbackComponent(String comp) {
        regedServiceCallbackComponent.remove(comp);
    }

    public ITaskCallback getServiceCallbackComponent(String comp) {
        return regedServiceCallbackComponent.get(comp);
    }

    /**
     * Returns true for any non-null item once a new ServiceTask is queued. It says nothing about
     * the API result, which arrives later through refresh.
     */
    public boolean startTask(MABTaskItem taskItem) {
        boolean ret = false;
        if (taskItem == null) {
            Log.w(TAG, "startTask - taskItem is null!");
        } else {
            new ServiceTask().execute(taskItem);
            Log.w(TAG, "startTask - "+taskItem);
            ret = true;
        }

        return ret;
    }

    /**
     * A listener already in the list is not added twice. The method always returns true.
     */
    public boolean regEventComp(IEventCallback comp) {
        if (!eventCompLst.contains(comp))
            eventCompLst.add(comp);

        return true;
    }

    /**
     * Returns true even when the listener was never registered.
     */
    public boolean unregEventComp(IEventCallback comp) {
        eventCompLst.remove(comp);
        return true;
    }

    /**
     * Calls every event component synchronously on the caller's thread. A callback that registers
     * or unregisters an event component during this loop takes effect from the next event.
     */
    public void broadEvent(int eventType, Map<String, Object> params) {
        Iterator<IEventCallback> iter = eventCompLst.iterator();
        while (iter.hasNext()) {
            IEventCallback eventCallback = iter.next();
            eventCallback.notify(eventType, params);
        }
    }

    /**
     * Builds the same message ServiceTask sends, keyed by task type id and carrying the response
     * and item. Code that ran an API call itself can call this to deliver the result through the
     * normal refresh path.
     */
    public void notifyTaskFinish(MABTaskItem taskItem, ApiResponseResult responseResult) {
        Message msg = serviceCallbackHandler.obtainMessage();
        msg.what = taskItem.getTaskTypeId();
        msg.obj = responseResult;
        Bundle msgData = msg.getData();
        if (msgData == null) {
            msgData = new Bundle();
        }
        msgData.putString(MSG_PARAM_COMP, taskItem.getActivityName());
        msgData.putSerializable(MSG_PARAM_TASK, taskItem);
        msg.setData(msgData);
        serviceCallbackHandler.sendMessage(msg);
    }

	/**
	 * Starts the fetch only when the session token is null or empty. The return value is true in
	 * every case, including when a token already exists.
	 */
	public boolean startGetTokenTask() {
		if (apiBaseParam.getSessionToken() == null
				|| apiBaseParam.getSessionToken().length() <= 0) {
			// THREAD_POOL_EXECUTOR keeps the possibly endless 10-second retry loop off the serial
			// queue that AsyncTask.execute uses. This matters because startTask and the image
			// tasks all call execute.
			taskGetToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		}
		return true;
	}

	//login
	//return: 0 is ok; -1 invalid param or other error
    public int startLogin(String comp, String phone, String password) {
        // The checks run in the order comp, phone, password and stop at the first empty value. So
        // an empty phone returns -1 even if the password is also empty. The password goes in as
        // given, while register and reset pass theirs through UserService.encryptRegPwd.
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startLogin - invalid param [comp]");
        } else if (phone == null || phone.length() == 0) {
            Log.w(TAG, "startLogin - invalid param [phone]");
        } else if (password == null || password.length() == 0) {
            Log.w(TAG, "startLogin - invalid param [password]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("phone", phone);
            params.put("password", password);
            params.put("device_id", MHealthConfig.getInstance().getDeviceToken());
            params.put("device_type", ApiConst.OSTYPE_ANDROID);
            // startTask fails only for a null item, so once the checks pass this returns 0. The
            // server's answer arrives as refresh(TaskType.LOGIN, …).
            if (!startTask(new MABTaskItem(TaskType.LOGIN, params, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            } else {
                ret = 0;
            }
        }


        return ret;
    }

    public int startGetCaptcha(String comp, String phone) {
        // Returns 0 when the captcha request is queued and -1 when comp or phone is empty. The
        // server's answer comes through refresh(TaskType.GET_CAPTCHA, …).
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetCaptcha - invalid param [comp]");
        } else if (phone == null || phone.length() == 0) {
            Log.w(TAG, "startGetCaptcha - invalid param [phone]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("phone", phone);
            if (!startTask(new MABTaskItem(TaskType.GET_CAPTCHA, params, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            } else {
                ret = 0;
            }
        }


        return ret;
    }

    //return: 0 is ok; -1 invalid param or other error
    public int startRegister(String comp, String phone, String captcha, String password) {
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startRegister - invalid param [comp]");
        } else if (phone == null || phone.length() == 0) {
            Log.w(TAG, "startRegister - invalid param [phone]");
        } else if (captcha == null || captcha.length() == 0) {
            Log.w(TAG, "startRegister - invalid param [captcha]");
        } else if (password == null || password.length() == 0) {
            Log.w(TAG, "startRegister - invalid param [password]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("phone", phone);
            params.put("captcha", captcha);
            // The stored value is the encryptRegPwd result, not the raw password. The reset flow
            // puts the same transformed form under the same "password" key.
            params.put("password", UserService.encryptRegPwd(password));
            if (!startTask(new MABTaskItem(TaskType.REGISTER, params, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            } else {
                ret = 0;
            }
        }


        return ret;
    }

    //return: 0 is ok; -1 invalid param or other error
    public int startGetAuthCodeOfPassword(String comp, String phone) {
        // Needs only comp and phone. The server's reply comes back as
        // refresh(TaskType.GET_AUTH_CODE_OF_PASSWORD, …).
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetAuthCodeOfPassword - invalid param [comp]");
        } else if (phone == null || phone.length() == 0) {
            Log.w(TAG, "startGetAuthCodeOfPassword - invalid param [phone]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("phone", phone);
            if (!startTask(new MABTaskItem(TaskType.GET_AUTH_CODE_OF_PASSWORD, params, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            } else {
                ret = 0;
            }
        }


        return ret;
    }

    //return: 0 is ok; -1 invalid param or other error
    public int startResetPasswordWithCode(String comp, String phone, String captcha, String newPassword) {
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startResetPasswordWithCode - invalid param [comp]");
        } else if (phone == null || phone.length() == 0) {
            Log.w(TAG, "startResetPasswordWithCode - invalid param [phone]");
        } else if (captcha == null || captcha.length() == 0) {
            Log.w(TAG, "startResetPasswordWithCode - invalid param [captcha]");
        } else if (newPassword == null || newPassword.length() == 0) {
            Log.w(TAG, "startResetPasswordWithCode - invalid param [newPassword]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("phone", phone);
            params.put("captcha", captcha);
            // The new password is sent under the key "password", encrypted the same way as in
            // startRegister.
            params.put("password", UserService.encryptRegPwd(newPassword));
            if (!startTask(new MABTaskItem(TaskType.RESET_PASSWORD_WITH_CODE, params, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            } else {
                ret = 0;
            }
        }


        return ret;
    }

    //download image
    //local file path will be callback in callback component in params:
    //ret: integer(0: OK, -1: invalid param, -2: invalid file),
    //local_path: string, extra: the same param when call this function
    public int asyncDownImage(String comp, String svcType, String fileName, String extraParam) {
        // 0 only means the download was started. The download outcome reaches the component as
        // refresh(ASYNC_DOWNLOAD_IMAGE, params) with ret 0, -1 or -2. local_path and extra are
        // added only when ret is 0 or more.
        int ret = 0;
        // svcType is only checked for being non-empty, not compared with ALL_SVC_TYPE. An invalid
        // argument returns -1 at once, and no callback follows.
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "asyncDownImage - invalid param [comp]");
            ret = -1;
        } else if (svcType == null || svcType.length() == 0) {
            Log.w(TAG, "asyncDownImage - invalid param [svcType]");
            ret = -1;
        } else if (fileName == null || fileName.length() == 0) {
            Log.w(TAG, "asyncDownImage - invalid param [fileName]");
            ret = -1;
        } else {
            // This anonymous task keeps its results in instance fields, so onPostExecute can read
            // what doInBackground set. comp and extraParam come from the enclosing method.
            new AsyncTask<String, Integer, Integer>(){
                // This field shadows the method parameter of the same name. It is filled from
                // strs[0] on the background thread.
                private String svcType;
                private String remoteFileName;
                private String localFilePath;

                @Override
                protected Integer doInBackground(String... strs) {
                    Integer ret = 0;
                    if (strs == null || strs.length < 2) {
                        ret = -1;
                    } else {
                        svcType = strs[0];
                        remoteFileName = strs[1];
                        // The download is synchronous on the worker thread. A null or empty local
                        // path is reported as ret -2.
                        localFilePath = FileService.getInstance().syncDownloadFromOSS("nanmi", svcType, remoteFileName);
                        if (localFilePath == null || localFilePath.length() == 0) {
                            ret = -2;
                        } else {
                            ret = 0;
                        }
                    }

                    return ret;
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("ret", ret);

                    // The lookup runs when the download ends. A component that unregistered in the
                    // meantime gets nothing, and the failure is only logged.
                    ITaskCallback taskCallback = getServiceCallbackComponent(comp);
                    if (taskCallback == null) {
                        Log.e(TAG, "asyncDownImage - not found component "+comp);
                    } else {
                        // For example, ret -2 sends a map holding only "ret". ret 0 adds
                        // "local_path" and "extra", where extra is the string the caller passed
                        // in, possibly null.
                        if (ret < 0) {
                            taskCallback.refresh(TaskType.ASYNC_DOWNLOAD_IMAGE, params);
                        } else {
                            params.put("local_path", localFilePath);
                            params.put("extra", extraParam);
                            taskCallback.refresh(TaskType.ASYNC_DOWNLOAD_IMAGE, params);
                        }
                    }

                }
            }.execute(svcType, fileName);
        }

        return ret;
    }

    //upload Image for sns
    //return 0 is ok; -1 invalid param or other error; RET_START_SVC_NEED_AUTH if not logged in
    //the callback component gets ret (result of upload), file_name (online file name) and extra
    public int asyncUploadSnsImage(String comp, File file, String extraParam) {
        int ret = -1;
        // A user id of 0 returns -10 before the file is opened, so callers can ask the user to log
        // in. The byte[] overload has no such check.
        if (apiBaseParam.getUserId() == 0) {
            ret = RET_START_SVC_NEED_AUTH;
        } else if (file == null || !file.exists()) {
            Log.d(TAG, "asyncUploadSnsImage - file is null or not exist");
        } else {
            // The whole file is read into memory 1024 bytes at a time. The stream is closed when
            // the try block ends.
            try (FileInputStream fis = new FileInputStream(file)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buf = new byte[1024];
                int readNum = 0;
                while (true) {
                    readNum = fis.read(buf);
                    if (readNum == -1) {
                        break;
                    }

                    baos.write(buf, 0, readNum);
                }

                // The byte array is never null here, so the delegate returns 0 and the upload
                // starts.
                ret = asyncUploadSnsImage(comp, baos.toByteArray(), extraParam);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    /**
     * Rejects a null, empty or missing path with -1. Otherwise it delegates to the File overload,
     * so that overload's login check applies here too.
     */
    public int asyncUploadSnsImage(String comp, String imagePath, String extraParam) {
        int ret = -1;
        if (imagePath == null || imagePath.length() == 0) {
            Log.d(TAG, "asyncUploadSnsImage - imagePath is null or length = 0");
        } else {
            File fileSrc = new File(imagePath);
            if (!fileSrc.exists()) {
                Log.w(TAG, "asyncUploadSnsImage - not exists source file - " + imagePath);

            } else {
                ret = asyncUploadSnsImage(comp, fileSrc, extraParam);
            }

        }

        return ret;
    }

    public int asyncUploadSnsImage(String comp, final byte[] data, final String extraParam) {
        // Returns 0 as soon as the upload is started. The upload's own result reaches the
        // component as refresh(SNS_UPLOAD_IMAGE, params) with ret, file_name and extra.
        int ret = 0;
        // Only a null array is rejected. There is no login or size check in this overload.
        if (data == null) {
            Log.w(TAG, "asyncUploadSnsImage - data is null");
            ret = -1;
        } else {
            new AsyncTask<String, Integer, Integer>(){
                String filename = null;
                @Override
                protected Integer doInBackground(String... path) {
                    Integer ret = 0;
                    // The name joins the user id, the current time in millis and a hash of the
                    // data. For example, user 42 gives "42-<millis>-<hash>.png".
                    filename = apiBaseParam.getUserId() + "-" + Calendar.getInstance().getTimeInMillis() + "-"
                            + HashUtil.md5(data, 2, 1) + ".png";
                    // The stored object key gets the "sns/" prefix, but file_name in the callback
                    // map does not. ret is whatever syncUploadToOSS returns.
                    ret = FileService.getInstance().syncUploadToOSS("nanmi", data, "sns/" + filename, "image/png");
                    return ret;
                }

                @Override
                protected void onPostExecute(Integer ret) {
                    // The callback always receives ret, file_name and extra, even when the upload
                    // result is a failure code.
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("ret", ret);
                    params.put("file_name", filename);
                    params.put("extra", extraParam);
                    ITaskCallback taskCallback = getServiceCallbackComponent(comp);
                    if (taskCallback == null) {
                        Log.e(TAG, "asyncUploadSnsImage - not found component "+comp);
                    } else {
                        taskCallback.refresh(TaskType.SNS_UPLOAD_IMAGE, params);
                    }

                }
            }.execute("");

        }
        return ret;
    }

    public int startGetDoctorList(String comp, int count, int offset, int type) {
        // Only comp is checked. count, offset and type are sent as given, so negative values reach
        // the server unchanged.
        int ret = 0;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetDoctorList - invalid param [comp]");
            ret = -1;
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("count", Integer.valueOf(count));
            params.put("offset", Integer.valueOf(offset));
            params.put("type", Integer.valueOf(type));
            ret = 0;

            if (!startTask(new MABTaskItem(TaskType.MEDICAL_DOCTOR_LIST, params, null, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            }
        }


        return ret;
    }

    public int startGetDoctorInfo(String comp, int doctorId) {
        // A doctorId of zero or below is rejected with -1, like an empty comp.
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetDoctorInfo - invalid param [comp]");
       } else if (doctorId <= 0) {
            Log.w(TAG, "startGetDoctorInfo - invalid param [doctorId]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("doctor_id", Integer.valueOf(doctorId));
            ret = 0;

            if (!startTask(new MABTaskItem(TaskType.MEDICAL_DOCTOR_INFO, params, null, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            }
        }


        return ret;
    }

	//commit feedback
    //return 0 is ok; -1 invalid param
    public int startCommitFeedback(String comp, String content) {
        // Rejects an empty comp or empty content with -1. The server's reply comes through
        // refresh(TaskType.SETTING_COMMIT_FEEDBACK, …).
        int ret = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startCommitFeedback - invalid param [comp]");
        } else if (content == null || content.length() == 0) {
            Log.w(TAG, "startCommitFeedback - invalid param [content]");
        } else {
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("content", content);
            ret = 0;

            if (!startTask(new MABTaskItem(TaskType.SETTING_COMMIT_FEEDBACK, params, null, MABTaskPriority.NORMAL, comp))) {
                ret = -1;
            }

        }
        return ret;
    }

	public int getAdList(String comp, String advCat) {
		int ret = 0;
		// advCat is not checked and may be null. It is sent both as the "cat" parameter and as the
		// third MABTaskItem argument.
		if (comp == null || comp.length() == 0) {
			Log.w(TAG, "getAdList - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("cat", advCat);

			if (!startTask(new MABTaskItem(TaskType.OTHER_AD_LIST, params, advCat, MABTaskPriority.NORMAL, comp))) {
				ret = -1;
			}
		}

		return ret;
	}

	public int getInterestList(String comp) {
		int ret = 0;
		if (comp == null || comp.length() == 0) {
			Log.w(TAG, "getInterestList - invalid param [comp]");
			ret = -1;
		} else {

			// The task item has no parameter map. The server's reply comes through
			// refresh(TaskType.INTEREST_LIST, …).
			if (!startTask(new MABTaskItem(TaskType.INTEREST_LIST, null, null, MABTaskPriority.NORMAL, comp))) {
				ret = -1;
			}
		}

		return ret;
	}

	public int getUserTodayHealthPlanList(String component){
		// Going through getInstance reaches this same singleton, so it behaves like calling
		// startTask directly.
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getUserTodayHealthPlanList - invalid param [comp]");
			ret = -1;
		} else {
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_TODAY_LIST,
					null, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int getUserHealthPlanList(String component){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getUserHealthPlanList - invalid param [comp]");
			ret = -1;
		} else {
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_CURR_LIST,
					null, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int getHealthPlanDetail(String component,int planId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getHealthPlanDetail - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			// plan_id is sent without range checks. The detail arrives as
			// refresh(TaskType.HPLAN_DETAIL, …).
			params.put("plan_id",planId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_DETAIL,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int addHealthPlan(String component,int planId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "addHealthPlan - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			// Adds the catalogue plan plan_id for the user. Only comp is validated.
			params.put("plan_id" ,planId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_USER_ADD_PLAN,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int delHealthPlan(String component,int userPlanId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "addHealthPlan - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			// Takes the user's own plan id (user_plan_id), not the catalogue plan_id used by
			// addHealthPlan.
			params.put("user_plan_id" ,userPlanId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_USER_DEL_PLAN,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * The arguments come in the order taskId, userPlanId, but both travel as named map entries, so
	 * the order inside the map does not matter.
	 */
	public int getPlanTaskDetail(String component,int taskId,int userPlanId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getPlanTaskDetail - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			params.put("user_plan_id" ,userPlanId);
			params.put("task_id" ,taskId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_TASK_DETAIL,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int finishHealthPlanTask(String component,int taskId,int userPlanId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "finishHealthPlanTask - invalid param [comp]");
			ret = -1;
		} else {
			// Sends the same two keys as getPlanTaskDetail, but under TaskType.HPLAN_TASK_FINISH.
			Map<String,Object> params = new HashMap<>();
			params.put("user_plan_id" ,userPlanId);
			params.put("task_id" ,taskId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_TASK_FINISH,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int getHistoryHealthPlanList(String component){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getHistoryHealthPlanList - invalid param [comp]");
			ret = -1;
		} else {
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_HISTORY_PLAN_LIST,
					null, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * user_plan_id selects which past plan's tasks the server lists.
	 */
	public int getHistoryHealthPlanTaskList(String component,int userPlanId){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "getHistoryHealthPlanTaskList - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			params.put("user_plan_id", userPlanId);
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_HISTORY_TASK_LIST,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	public int evaluateHealthPlan(String component,int planId,boolean isUseful){
		int ret = 0;
		if (component == null || component.length() == 0) {
			Log.w(TAG, "evaluateHealthPlan - invalid param [comp]");
			ret = -1;
		} else {
			Map<String,Object> params = new HashMap<>();
			params.put("plan_id",planId);
			// The boolean is sent as an integer: true gives 1 and false gives 0.
			params.put("value",(isUseful ? 1 : 0));
			if (!MainService.getInstance().startTask(new MABTaskItem(TaskType.HPLAN_USER_EVALUATE,
					params, null, MABTaskPriority.NORMAL, component))) {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Runs one MABTaskItem on a worker thread. It reports through serviceCallbackHandler and, for
	 * task types in taskMapEventType, to the event listeners as well.
	 */
	public class ServiceTask extends AsyncTask<MABTaskItem, Integer, Object> {

        @Override
        protected Object doInBackground(MABTaskItem... mabtaskItems) {

            if (mabtaskItems == null || mabtaskItems.length == 0) {
                Log.v(TAG, "stop task, params invalid!!");
                return null;
            }
            MABTaskItem taskItem = mabtaskItems[0];
            // A task type with no entry in taskTypeMethod returns here silently, and the component
            // gets no refresh.
            String apiMethodName = taskTypeMethod.get(Integer.valueOf(taskItem.getTaskTypeId()));
            if (apiMethodName == null) {
                return null;
            }

            Message msg = serviceCallbackHandler.obtainMessage();
            msg.what = taskItem.getTaskTypeId();
            Object apiResp;
            try {
                // The lookup needs the exact parameter types ApiBaseParam and Map. An MHealthApi
                // overload with other parameter types is not found.
                Method apiMethod = MHealthApi.class.getMethod(apiMethodName, new Class[]{ApiBaseParam.class, Map.class});
                // Passing MHealthApi.class as the receiver relies on the target being static,
                // since Java ignores the receiver of a static method. The shared apiBaseParam
                // carries whatever session token the token task has set.
                msg.obj = apiMethod.invoke(MHealthApi.class, apiBaseParam, taskItem.getTaskParam());
                apiResp = msg.obj;
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "ServiceTask - NoSuchMethodException: "+e.getMessage());
                return null;
            } catch (InvocationTargetException e) {
                Log.e(TAG, "ServiceTask - InvocationTargetException: "+e.getMessage());
                return null;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "ServiceTask - IllegalAccessException: "+e.getMessage());
                return null;
            }

            Bundle msgData = msg.getData();
            if (msgData == null) {
                msgData = new Bundle();
            }
            msgData.putString(MSG_PARAM_COMP, taskItem.getActivityName());
            msgData.putSerializable(MSG_PARAM_TASK, taskItem);
            msg.setData(msgData);
            // The component's message is queued before any event is raised. The refresh itself
            // runs later on the handler's thread.
            serviceCallbackHandler.sendMessage(msg);

            if (taskMapEventType.containsKey(taskItem.getTaskTypeId())) {
                Integer eventType = taskMapEventType.get(taskItem.getTaskTypeId());
                if (eventType != null && eventType.intValue() > 0) {

                    // Unlike refresh, these notify calls run on this worker thread. Every listener
                    // receives the same params map, holding the task item and the raw API
                    // response.
                    if (eventCompLst.size() > 0) {
                        Map<String,Object> params = new HashMap<String, Object>();
                        params.put(MSG_PARAM_TASK, taskItem);
                        params.put(MSG_PARAM_API_RESP, apiResp);
                        Iterator<IEventCallback> iter = eventCompLst.iterator();
                        while (iter.hasNext()) {
                            IEventCallback eventCallback = iter.next();
                            eventCallback.notify(eventType.intValue(), params);
                        }
                    }
                }
            }

            // The result is always null and onPostExecute is not overridden. All delivery happens
            // through the handler message and the event loop above.
            return null;
        }
    }


}
