/*
 * Runs an email sign-up screen: the user enters an email, requests a code, types the code and an
 * optional password, then submits. Each click goes through onClick and onCheckLogin, which first
 * makes sure the protocol checkbox is ticked, showing a dialog if it is not, and then doRealAction
 * either sends the code or registers. Both paths build an OceanRegisterParam from the fields and
 * pass it to MobileRegisterPresenter, which reports back through the RegisterFormView callbacks
 * here. Text watchers enable the send and register buttons only when their inputs allow it, and a
 * countdown on the send button blocks resending.
 */
package com.ali.user.mobile.register.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.window.embedding.b_2;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.ui.BaseFragment;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.data.model.SmsApplyResult;
import com.ali.user.mobile.log.UserTrackAdapter;
import com.ali.user.mobile.login.ui.LoginClickAction;
import com.ali.user.mobile.model.LoginBaseParam;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.model.OceanRegisterParam;
import com.ali.user.mobile.model.RegionInfo;
import com.ali.user.mobile.navigation.NavigatorManager;
import com.ali.user.mobile.register.ProtocolModel;
import com.ali.user.mobile.register.presenter.MobileRegisterPresenter;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.service.NavigatorService;
import com.ali.user.mobile.service.ServiceFactory;
import com.ali.user.mobile.ui.R;
import com.ali.user.mobile.ui.widget.CountDownButton;
import com.ali.user.mobile.utils.ElderUtil;
import com.ali.user.mobile.utils.ProtocolHelper;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.ui.TaobaoRegProtocolDialogFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class AliUserEmailRegisterFragment extends BaseFragment implements RegisterFormView, View.OnClickListener {
    public static final Pattern REG_EMAIL = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
    /**
     * Requires 6 to 20 printable ASCII characters from '!' to '~', and rejects strings made only
     * of digits, only of letters or only of the listed symbols; for example "abc123" passes while
     * "123456" and "abcdef" fail.
     */
    protected Pattern REG_PASSWORD = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)(?![`~!@#$%^&*()_\\-+=[{]};:',<.>/?|\\\"]+$)[!-~]{6,20}$");
    protected TextView mWelcomeTV;
    protected Button mRegBtn;
    protected EditText mEmailET;
    protected EditText mEmailCodeET;
    protected EditText mPasswordET;
    protected CountDownButton mSendEmailCodeBtn;
    protected LinearLayout mRegBtnLL;
    protected TextView mSmsSuccessTipTV;

    protected MobileRegisterPresenter mPresenter;
    protected CheckBox mProtocolCB;
    protected TextView mProtocolTV;
    protected boolean mCheckBoxSwitch;
    /**
     * Filled from the "check" argument in onCreate, and used in initViews as the starting state
     * for the protocol checkbox.
     */
    protected boolean mPreviousChecked;
    protected TextView mPasswordHint;
    protected TextWatcher mEmailTextWatcher;
    protected TextWatcher mEmailCodeTextWatcher;
    /**
     * Starts as an empty param, so the null checks below always pass; its source page, type and
     * trace id are copied into every outgoing register and login param.
     */
    protected OceanRegisterParam mTraceParam =new OceanRegisterParam();
    protected String mSource;
    protected View mEmailClearBtn;
    /**
     * These flags make the InputPhone and InputCode events fire only on the first non-empty input
     * for each field during this fragment's life.
     */
    private boolean emailUT = true;
    private boolean checkcodeUT = true;

    @Override
    public int getLayoutContent() {
        return R.layout.aliuser_fragment_email_register;
    }

    /**
     * Called from onCreate, so the presenter exists before any click can reach sendCodeAction or
     * submitRegisterForm.
     */
    public void createPresenter() {
        mPresenter = new MobileRegisterPresenter(this);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        mEmailET = (EditText) view.findViewById(R.id.aliuser_register_email_et);
        mEmailTextWatcher = new RegTextWatcher(mEmailET);
        mEmailET.addTextChangedListener(mEmailTextWatcher);
        mEmailCodeET = (EditText) view.findViewById(R.id.aliuser_register_email_code_et);
        mEmailCodeTextWatcher = new RegTextWatcher(mEmailCodeET);
        mEmailCodeET.addTextChangedListener(mEmailCodeTextWatcher);
        mSendEmailCodeBtn = (CountDownButton) view.findViewById(R.id.aliuser_register_send_emailcode_btn);
        mSendEmailCodeBtn.setOnClickListener(this);
        mRegBtn = (Button) view.findViewById(R.id.aliuser_register_reg_btn);
        mRegBtn.setOnClickListener(this);
        mRegBtnLL = (LinearLayout) view.findViewById(R.id.aliuser_register_reg_btn_ll);
        mSmsSuccessTipTV = (TextView) view.findViewById(R.id.aliuser_send_sms_success_tip);
        mWelcomeTV = (TextView) view.findViewById(R.id.aliuser_register_tips_tv);
        mProtocolTV = (TextView) view.findViewById(R.id.aliuser_protocol_tv);
        // The password field and its hint are looked up inside a try block; if the layout has no
        // password field, mPasswordET stays null and the password checks are skipped.
        try {
            mPasswordET = (EditText) view.findViewById(R.id.aliuser_register_password_et);
            mPasswordHint = (TextView) view.findViewById(R.id.aliuser_register_password_tip);
        } catch (Throwable t) {
        }
        // initViews passes mPreviousChecked as the initial state, so a "check" argument ticks the
        // box on entry.
        try {
            mProtocolCB = (CheckBox) view.findViewById(R.id.aliuser_reg_checkbox);
            ProtocolHelper.setCheckBox(mProtocolCB, getPageName(), getPageSpm(), true, mPreviousChecked);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Builds the protocol text from getProtocolModel, so a subclass can override that method
        // to change the text.
        generateProtocol();
        mEmailClearBtn = view.findViewById(R.id.aliuser_register_email_clear_iv);
        if (mEmailClearBtn != null) {
            mEmailClearBtn.setOnClickListener(this);
        }

        if(this.needAdaptElder){
            ElderUtil.scaleTextSize(mProtocolTV,
                    mProtocolTV,
                    mEmailCodeET,
                    mEmailET,
                    mSendEmailCodeBtn,
                    mRegBtn,
                    mPasswordET,
                    mWelcomeTV);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.aliuser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only acts when the inflated menu has both items; "more" is always hidden. Help is hidden
        // only when appearance extensions are set and say no help is needed, so with no extensions
        // it stays visible.
        if (menu.findItem(R.id.aliuser_menu_item_help) != null && menu.findItem(R.id.aliuser_menu_item_more) != null) {
            menu.findItem(R.id.aliuser_menu_item_more).setVisible(false);
            if (AliUserLogin.mAppreanceExtentions != null && !AliUserLogin.mAppreanceExtentions.needHelp()) {
                menu.findItem(R.id.aliuser_menu_item_help).setVisible(false);
            } else {
                menu.findItem(R.id.aliuser_menu_item_help).setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.aliuser_menu_item_help) {
            addControl("Button-Help");
            AliUserRegisterActivity.goRegHelp(getBaseActivity());
        }
        return super.onOptionsItemSelected(item);
    }


    public void generateProtocol(){
        ProtocolHelper.generateProtocol(getProtocolModel(), mAttachedActivity, mProtocolTV, getPageName(), getPageSpm(), true);
    }


    public ProtocolModel getProtocolModel(){
        return ProtocolHelper.getProtocolModel(mAttachedActivity, "", "");
    }
    public void addCheckAction(int action) {
        onCheckLogin(action);
    }
    /**
     * When the checkbox exists and is unchecked, the requested action waits for the dialog. When
     * the checkbox is ticked or missing, the action runs at once.
     */
    public void onCheckLogin(final int type){
        if(mProtocolCB != null && !mProtocolCB.isChecked()){// protocol not accepted yet: ask in a dialog first
            UserTrackAdapter.sendUT(getPageName(),"RegAgreement");
            final TaobaoRegProtocolDialogFragment protocolDialogFragment = new TaobaoRegProtocolDialogFragment();
            protocolDialogFragment.setNeedAdaptElder(true);
            protocolDialogFragment.setFirst(false);
            protocolDialogFragment.setPostiveBtnText(getString(R.string.aliuser_agree));
            protocolDialogFragment.setNegativeBtnText(getString(R.string.aliuser_protocol_disagree));
            // The negative button only logs and dismisses, so the action is dropped and the box
            // stays unchecked.
            protocolDialogFragment.setNagetive(new View.OnClickListener() {
                public void onClick(View paramAnonymousView) {
                    if(isActive()) {
                        UserTrackAdapter.sendControlUT(getPageName(),"Agreement_Button_Agree");
                        protocolDialogFragment.dismissAllowingStateLoss();
                    }
                }
            });
            // The positive button ticks the box before running the action, so a second click skips
            // the dialog.
            protocolDialogFragment.setPositive(new View.OnClickListener() {
                public void onClick(View paramAnonymousView) {
                    if(isActive()) {
                        UserTrackAdapter.sendControlUT(getPageName(),"Agreement_Button_Cancel");
                        protocolDialogFragment.dismissAllowingStateLoss();
                        mProtocolCB.setChecked(true);
                        doRealAction(type);
                    }
                }
            });

            // The dialog is tagged with the page name.
            protocolDialogFragment.show(getActivity().getSupportFragmentManager(),getPageName());
        } else {
            doRealAction(type);
        }
    }

    /**
     * Any action code other than these two does nothing.
     */
    public void doRealAction(int type){
        if(type == LoginClickAction.ACTION_REG){
            registerAction();
        }else if(type == LoginClickAction.ACTION_REG_SEND_EMAIL){
            sendCodeAction();
        }
    }

    public void registerAction() {
        addControl("Button-Next");
        submitRegisterForm();
    }

    public void sendCodeAction() {
        addControl("Button-SendEmail");
        try {
            // The email is checked here, before the presenter is called, so no request is made for
            // input that fails REG_EMAIL; any exception is only printed.
            if (!isEmailValid(getEmail())) {
                toast(getString(R.string.aliuser_sns_email_invalid), Toast.LENGTH_SHORT);
                return;
            }
            // Moves focus to the code field so the user can type the code as soon as it arrives.
            if (mEmailCodeET != null) {
                mEmailCodeET.requestFocus();
            }
            OceanRegisterParam param = buildRegisterParam();
            mPresenter.sendSMS(param);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Checks run in order: password format (only when a password field exists), then a session id
     * from the presenter, then a non-empty code. It returns true only when the register request
     * has actually been sent.
     */
    public boolean submitRegisterForm() {
        if (mPasswordET != null && !isPasswordValid(mPasswordET.getText().toString().trim())) {
            toast(getString(R.string.aliuser_password_format_error), Toast.LENGTH_SHORT);
            return false;
        } else {
            if (TextUtils.isEmpty(mPresenter.getSessionId())) {//获取token验证码为空,先获取验证码
                toast(getString(R.string.aliuser_send_sms_first), Toast.LENGTH_SHORT);
                return false;
            }
            if (TextUtils.isEmpty(mEmailCodeET.getText())) {//输入的验证码为空
                toast(getString(R.string.aliuser_sms_code_hint), Toast.LENGTH_SHORT);
                return false;
            }
            Properties networkProperty = b_2.p("monitor", "T");
            UserTrackAdapter.sendUT(getPageName(), "registeRpc_commit", networkProperty);
            UserTrackAdapter.sendUT(getPageName(), "single_register_commit", "", "smsRegister", networkProperty);
            // The same builder used for sending the code, so the email is re-read now; changing
            // the email after the code was sent sends the new address with the old code.
            OceanRegisterParam param = buildRegisterParam();
            mPresenter.register(param);


            return true;
        }


    }

    /**
     * Re-enables the field and hides the success tip, since a tip shown for the old address no
     * longer applies.
     */
    public void clearEmail() {
        mEmailET.getEditableText().clear();
        mEmailET.setEnabled(true);
        switchSendSMSTipVisibility(View.INVISIBLE);
    }

    /**
     * One watcher per field; onTextChanged branches on the watched view's id to decide which
     * tracking and clear-button logic apply.
     */
    public class RegTextWatcher implements TextWatcher {
        /**
         * Holds the field weakly so the watcher itself does not keep the view alive.
         */
        private WeakReference<EditText> editText;

        public RegTextWatcher(EditText editText){
            this.editText = new WeakReference<EditText>(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is hidden when the email is empty. It is shown only if it is
            // enabled, so a disabled clear button stays hidden while text is present.
            if(editText.get().getId() == R.id.aliuser_register_email_et && mEmailClearBtn!=null){
                if (s == null || s.length() == 0) {
                    if (mEmailClearBtn.getVisibility() != View.GONE) {
                        mEmailClearBtn.setVisibility(View.GONE);
                    }
                } else {
                    if(emailUT){
                        emailUT = false;
                        UserTrackAdapter.sendUT(getPageName(), "InputPhone");
                    }
                    if (mEmailClearBtn.getVisibility() != View.VISIBLE && mEmailClearBtn.isEnabled()) {
                        mEmailClearBtn.setVisibility(View.VISIBLE);
                    }
                }
            }else if(editText.get().getId() == R.id.aliuser_register_email_code_et ){
                if(s != null && s.length()>0 && checkcodeUT){
                    checkcodeUT = false;
                    UserTrackAdapter.sendUT(getPageName(), "InputCode");
                }
            }
            // Runs after every change to either field, so button states always follow the current
            // text.
            checkRegAble(editText.get());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The send button depends only on the email and is only re-evaluated on email edits. The
     * register button needs a non-empty email and a code of at least 4 characters, so "123" keeps
     * it disabled while "1234" enables it.
     */
    public void checkRegAble(EditText et) {
        if (et.getId() == R.id.aliuser_register_email_et) {
            // While the countdown runs, typing in the email leaves the send button disabled, so
            // edits cannot trigger a resend early.
            if (!TextUtils.isEmpty(mEmailET.getText().toString()) && !mSendEmailCodeBtn.isCountDowning()) {
                mSendEmailCodeBtn.setEnabled(true);
            } else {
                mSendEmailCodeBtn.setEnabled(false);
            }
        }
        String smsCode = mEmailCodeET.getText().toString();
        if (!TextUtils.isEmpty(mEmailET.getText().toString()) && !TextUtils.isEmpty(smsCode) && smsCode.length() >= 4) {
            mRegBtn.setEnabled(true);
        } else {
            mRegBtn.setEnabled(false);
            // Clears the container's background whenever register is disabled; nothing here
            // restores it when the button is enabled again.
            mRegBtnLL.setBackgroundDrawable(null);
        }
    }

    public String getEmail() {
        return mEmailET.getText().toString().trim().replaceAll(" ", "");
    }

    public boolean isEmailValid(String text) {
        return !TextUtils.isEmpty(text) && REG_EMAIL.matcher(text).matches();
    }

    @Override
    public void showLoading() {
        showProgress("");
    }

    @Override
    public void onSendSMSSuccess(long checkCodeTimeout, SmsApplyResult applyResult) {
        switchSendSMSTipVisibility(View.VISIBLE);
        // Starts the send button's countdown with the timeout from the server and a step of 1000;
        // checkRegAble reads isCountDowning to keep the button disabled meanwhile.
        mSendEmailCodeBtn.startCountDown(checkCodeTimeout, 1000L);
        if (mSmsSuccessTipTV != null) {
            mSmsSuccessTipTV.setText(getString(R.string.aliuser_sms_code_success_hint));
        }
    }

    /**
     * An empty or null-length password fails before the pattern is tried.
     */
    public boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password) && REG_PASSWORD.matcher(password).matches();
    }

    public void switchSendSMSTipVisibility(int visibity) {
        if (mSmsSuccessTipTV != null) {
            mSmsSuccessTipTV.setVisibility(visibity);
        }
    }

    @Override
    public void onGetRegion(List<RegionInfo> phoneList) {

    }

    /**
     * Returns early when the fragment is no longer active, so no toast appears after leaving the
     * page.
     */
    @Override
    public void onSMSSendFail(RpcResponse response) {
        if (!isActive()) {
            return;
        }
        // With a response whose code is anything but 4, only the server's message is shown and the
        // success tip stays as it is; a null response or code 4 shows the generic error and hides
        // the tip.
        if (response != null && response.code != 4) {
            toast(response.message, Toast.LENGTH_SHORT);
            return;
        }
        toast(getString(R.string.aliuser_sever_error), Toast.LENGTH_SHORT);
        switchSendSMSTipVisibility(View.INVISIBLE);
    }

    @Override
    public void onRegisterSuccess(String session) {
        /*
        1、注册成功之后，打到login页，手机号为空，需要传递参数：token=SESSION的值，tokenType，scene：1012
        2、tokentype：SMSReg
        3、scene:1012
         */
        Properties networkProperty = b_2.p("monitor", "T");
        networkProperty.setProperty("site", ""+ DataProviderFactory.getDataProvider().getSite());
        UserTrackAdapter.sendUT(getPageName(), "single_login_commit", "","mobileRegister",networkProperty);
        UserTrackAdapter.sendUT("Page_Account_Extend", "single_register_success", "", getRegType(), networkProperty);
        LoginBaseParam loginParam = new LoginParam();   //token=SESSION的值，tokenType，scene：1012
        // The token, scene, type and site are set only for a non-empty session; otherwise the
        // login page gets a param with only the trace fields.
        if (!TextUtils.isEmpty(session)) {
            loginParam.token = session;
            loginParam.scene = "1012";
            loginParam.tokenType = "SMSReg";
            loginParam.site = DataProviderFactory.getDataProvider().getSite();
        }
        if (mTraceParam !=null){
            loginParam.utPageName = mTraceParam.loginSourcePage;
            loginParam.spm = mTraceParam.loginSourceSpm;
            loginParam.loginSourceType = mTraceParam.loginSourceType;
            loginParam.sdkTraceId = mTraceParam.traceId;
        }
        // The login param is serialized to JSON with fastjson and passed as a string to the
        // navigator.
        ServiceFactory.getService(NavigatorService.class).navToLoginPage(mAttachedActivity, JSON.toJSONString(loginParam), true);
    }

    @Override
    public void onRegisterFail(int code, String msg) {
        Properties prop = new Properties();
        if(!TextUtils.isEmpty(msg)){
            prop.setProperty("regFailMsg",msg);
        }
        Properties proS = new Properties();
        UserTrackAdapter.sendUT("Page_Account_Extend", "single_register_failure", String.valueOf(code), getRegType(),proS);
        // A server message takes priority; an empty message falls back to the generic error
        // string.
        toast( TextUtils.isEmpty(msg)? getString(R.string.aliuser_sever_error): msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onNumAuthRegisterFail(RpcResponse rpcResponse) {

    }

    /**
     * Opens the server-given URL in the register web page, carrying the page name, register type
     * and source trace fields, but not the trace id.
     */
    @Override
    public void onH5(String url) {
        LoginParam loginParam = new LoginParam();
        if (mTraceParam != null){
            loginParam.utPageName = mTraceParam.loginSourcePage;
            loginParam.spm = mTraceParam.loginSourceSpm;
            loginParam.loginSourceType = mTraceParam.loginSourceType;
        }
        NavigatorManager.getInstance().navToRegWebViewPage(mAttachedActivity,url, getPageName(), getRegType(), loginParam);
    }

    @Override
    public String getRegType() {
        return "emailRegister";
    }

    @Override
    public String getPageName() {
        return "Page_Email_Reg";
    }


    /**
     * Shared by sendCodeAction and submitRegisterForm. Each call reads the fields again and
     * returns a new object; code and password are trimmed and set only when their fields exist.
     */
    public OceanRegisterParam buildRegisterParam() {
        OceanRegisterParam doAfterSuccessParam = new OceanRegisterParam();
        doAfterSuccessParam.email = getEmail();
        if(mEmailCodeET != null){
            doAfterSuccessParam.checkCode = mEmailCodeET.getText().toString().trim();
        }
        if (mPasswordET != null) {
            doAfterSuccessParam.password = mPasswordET.getText().toString().trim();
        }
        if(mTraceParam!=null){
            doAfterSuccessParam.loginSourcePage =mTraceParam.loginSourcePage;
            doAfterSuccessParam.loginSourceType =mTraceParam.loginSourceType;
            doAfterSuccessParam.traceId =mTraceParam.traceId;
        }
        // A new map on every call, so the access code is always "email_reg" and nothing carries
        // over between requests.
        doAfterSuccessParam.externParams =new HashMap<>();
        doAfterSuccessParam.externParams.put("accessCode","email_reg");
        return doAfterSuccessParam;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserTrackAdapter.updatePageName(getActivity(), getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        UserTrackAdapter.pageDisAppear(getActivity());
    }
    @Override
    public void dismissLoading() {
        if (isActivityAvaiable()) {
            dismissProgress();
        }
    }


    /**
     * Stops the presenter, detaches both watchers and cancels the countdown before the base class
     * tears down, so no callback or tick touches views afterwards.
     */
    @Override
    public void onDestroy() {
        mPresenter.onDestory();
        mEmailET.removeTextChangedListener(mEmailTextWatcher);
        if(mEmailCodeET!=null){
            mEmailCodeET.removeTextChangedListener(mEmailCodeTextWatcher);
        }
        if(mSendEmailCodeBtn !=null){
            mSendEmailCodeBtn.cancelCountDown();
        }
        super.onDestroy();
    }



    /**
     * The three ids are handled separately; send and register go through the protocol check, while
     * clearing the email does not.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.aliuser_register_send_emailcode_btn){
            addCheckAction(LoginClickAction.ACTION_REG_SEND_EMAIL);
        }else if(id == R.id.aliuser_register_reg_btn){
            addCheckAction(LoginClickAction.ACTION_REG);
        } else if(id == R.id.aliuser_register_email_clear_iv){
            clearEmail();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the checkbox starts from the field's default of
        // false.
        if(getArguments() != null){
            mPreviousChecked = getArguments().getBoolean("check");
        }
        createPresenter();
    }
}
