/*
 * Sign-in screen that prefills the stored values of etPin, etPasswordPin and etOpcode. It enables
 * the login button only while isFormValid passes. A tap saves the values to ZemSettings and loads
 * configuration through OppCodeClass.loadData. A "Success" answer starts PjSipService, marks the
 * account created and opens MainActivity, while any other answer or an error shows a snackbar.
 * Four radio buttons choose and store a configuration type, and a connectivity receiver lives
 * between onResume and onPause.
 */
package com.sylator.main.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.sylator.app.R;
import com.sylator.main.utils.Connectivity;
import com.sylator.main.utils.OppCodeClass;
import com.sylator.main.utils.UserPermission;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.service.PjSipService;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the live instance from onCreate until onDestroy, and is null outside that span.
     */
    public static Activity activity;
    /**
     * These four radio buttons are looked up with findViewById in onCreate, not bound by Butter
     * Knife; onClick and onCreate keep at most one of them checked.
     */
    RadioButton radioConfDefault;
    RadioButton radioConf1;
    RadioButton radioConf2;
    RadioButton radioConf3;
    @Bind(R.id.et_pin)
    EditText etPin;
    @Bind(R.id.et_opcode)
    EditText etOpcode;
    @Bind(R.id.et_password_pin)
    EditText etPasswordPin;
    @Bind(R.id.btn_login_pin)
    Button btnLoginPin;
    /**
     * Created in onCreate; saveSettingsAndLogin writes the submitted values into it and
     * startMainActivity records the created account through it.
     */
    ZemSettings settings;
    /**
     * Built once by Progressdialog and reused for every load, so a message set on it stays until
     * replaced.
     */
    private ProgressDialog pDialog;
    /**
     * The configuration load under way. onDestroy disposes it, so a late answer opens nothing after
     * the user has left.
     */
    private final CompositeDisposable loads = new CompositeDisposable();
    /**
     * Registered only while the activity is resumed. When connected, it reads the SIP IP from
     * settings, which onCreate has already set by then. When the connection is lost, the only
     * effect is a console line, printed when EXTRA_NO_CONNECTIVITY is true.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without extras is dropped before any connectivity check or settings
            // read.
            if (intent == null || intent.getExtras() == null) return;

            if (Connectivity.isConnected(getApplicationContext())) {

                if (!settings.getSipIp().equals("")) {


                }
            } else {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    System.out.println("--------------------net Disconnected---------------");
                }
            }

        }
    };

    public static Intent createIntent(final Context context) {
        return new Intent(context, SignInActivity.class);
    }

    /**
     * The dialog is created only on the first call. It is cancelable, so back hides it without
     * stopping the load it covers.
     */
    public void Progressdialog() {
        if (pDialog == null) {

            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }
    }

    public void ValidateFormForPin() {
        // RxTextView emits each field's current text on subscribe, so the prefilled values are
        // validated at once and every later edit of any one field validates again.
        Flowable<CharSequence> extensionObservable = RxJavaInterop.toV2Flowable(RxTextView.textChanges(etPin));
        Flowable<CharSequence> passwordObservable = RxJavaInterop.toV2Flowable(RxTextView.textChanges(etPasswordPin));
        Flowable<CharSequence> opcodeObservable = RxJavaInterop.toV2Flowable(RxTextView.textChanges(etOpcode));

        // A valid form turns the button white and enables it, and an invalid one disables it and
        // greys it with grey_500. An error ends the stream, so no later edit is validated and the
        // button keeps its last state.
        DisposableSubscriber subscriber = new DisposableSubscriber<Boolean>() {

            @Override
            public void onNext(Boolean formValid) {
                if (formValid) {
                    Log.e("---", "button enabled");
                    btnLoginPin.setTextColor(getResources().getColor(R.color.white));
                    btnLoginPin.setEnabled(true);
                } else {
                    Log.e("---", "button disabled");
                    btnLoginPin.setEnabled(false);
                    btnLoginPin.setTextColor(getResources().getColor(R.color.grey_500));
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.e("error", "there was an error");
            }

            @Override
            public void onComplete() {
            }
        };
        // combineLatest emits once all three fields have emitted, which they do on subscribe. The
        // emitted texts are ignored and isFormValid re-reads the fields.
        Flowable.combineLatest(
                extensionObservable,
                passwordObservable,
                opcodeObservable,
                (extension, password, opcode) -> isFormValid()).subscribe(subscriber);
    }

    /**
     * Snackbar.make takes 2000 here as a duration in milliseconds. The snackbar's own text view is
     * centred and given wrap-content layout params before showing.
     */
    void showSnackbar(String msg) {
        View v = findViewById(R.id.login_page_holder);
        Snackbar bar = Snackbar.make(v, msg, 2000);

        View sbView = bar.getView();

        TextView snackTextView = sbView.findViewById(R.id.snackbar_text);
        snackTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        snackTextView.setLayoutParams(params);
        bar.show();
    }

    /**
     * Values are trimmed and saved before the load starts, and they stay saved whether the load
     * succeeds or fails.
     */
    @OnClick(R.id.btn_login_pin)
    void saveSettingsAndLogin() {
        String pin = etPin.getText().toString().trim();
        String password = etPasswordPin.getText().toString().trim();
        String opCode = etOpcode.getText().toString().trim();
        settings.setOppCode(opCode);
        settings.setSipUser(pin);
        settings.setSipPass(password);
        settings.save();
        loadConfiguration();
    }

    /**
     * loadData runs on the io scheduler and its answers are handled on the main thread, where the
     * dialog and views may be touched. Every answer and every error hides the dialog first. The
     * subscription joins loads so onDestroy can cancel it.
     */
    void loadConfiguration() {
        Log.e("ConfigurationFromServer", "step 1");
        showProgressBar();
        if (pDialog != null) {
            pDialog.setMessage("Loading data..please wait..");
        }
        loads.add(OppCodeClass.loadData(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onComplete() {
                        //do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        e.printStackTrace();
                        showSnackbar(getString(R.string.configuration_load_failed));
                    }

                    @Override
                    public void onNext(String msg) {
                        hideProgressBar();
                        Log.e(getClass().getName(), "getConfigurationFromServer----" + msg);
                        // The comparison ignores case, so "SUCCESS" also opens MainActivity; any
                        // other text, e.g. "Invalid code", becomes the snackbar message.
                        if (msg.equalsIgnoreCase("Success")) {
                            startMainActivity();
                        } else {
                            showSnackbar(msg);
                        }

                    }
                }));
    }

    /**
     * Re-reads all three fields instead of using values passed in. After trimming, etPin and
     * etPasswordPin need at least two characters and etOpcode at least one. For example, " 7 "
     * trims to "7", which fails for etPin but passes for etOpcode.
     */
    boolean isFormValid() {
        boolean isValidExtension = false;
        boolean isValidPassword = false;
        boolean isValidOpcode = false;
        if (!TextUtils.isEmpty(etPin.getText().toString().trim()) && etPin.getText().toString().trim().length() >= 2) {
            isValidExtension = true;
        }
        if (!TextUtils.isEmpty(etPasswordPin.getText().toString().trim()) && etPasswordPin.getText().toString().trim().length() >= 2) {
            isValidPassword = true;
        }
        if (!TextUtils.isEmpty(etOpcode.getText().toString().trim()) && etOpcode.getText().toString().trim().length() >= 1) {
            isValidOpcode = true;
        }

        return (isValidExtension && isValidPassword && isValidOpcode);
    }

    /**
     * Stops PjSipService and saves a newly loaded ZemSettings. If the service's static handler
     * exists, it posts message 0 to it. It then shows dialog 87 and closes the screen shortly
     * after.
     */
    void shutdownAndExit() {
        stopService(new Intent(this, PjSipService.class));
        ZemSettings settings = new ZemSettings(this);
        settings.save();
        if (PjSipService.handler != null) {
            Message.obtain(PjSipService.handler, 0).sendToTarget();
        }

        showDialog(87);
        // The Handler posts to the calling thread's looper, so finish runs on the main thread 300
        // ms after the dialog is requested.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    public void hideProgressBar() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /**
     * Back does not simply close the screen; it goes through shutdownAndExit and stops the SIP
     * service.
     */
    @Override
    public void onBackPressed() {
        shutdownAndExit();
    }

    /**
     * Each radio button stores its configuration type, 0 to 3, checks itself and unchecks the
     * other three by hand. Any other view falls through to default and only saves the new
     * ZemSettings instance without changing it.
     */
    @Override
    public void onClick(View v) {

        final ZemSettings settings = new ZemSettings(this);
        switch (v.getId()) {
            case R.id.radio_conf_default:
                settings.setConfigurationType(0);
                radioConfDefault.setChecked(true);
                radioConf1.setChecked(false);
                radioConf2.setChecked(false);
                radioConf3.setChecked(false);
                break;
            case R.id.radio_conf_1:
                settings.setConfigurationType(1);
                radioConfDefault.setChecked(false);
                radioConf1.setChecked(true);
                radioConf2.setChecked(false);
                radioConf3.setChecked(false);
                break;
            case R.id.radio_conf_2:
                settings.setConfigurationType(2);
                radioConfDefault.setChecked(false);
                radioConf1.setChecked(false);
                radioConf2.setChecked(true);
                radioConf3.setChecked(false);
                break;
            case R.id.radio_conf_3:
                settings.setConfigurationType(3);
                radioConfDefault.setChecked(false);
                radioConf1.setChecked(false);
                radioConf2.setChecked(false);
                radioConf3.setChecked(true);
                break;
            default:
                break;
        }
        settings.save();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding must come before the setText calls below, which use the bound fields.
        ButterKnife.bind(this);
        activity = this;
        settings = new ZemSettings(this);
        UserPermission.getPermissions(this);
        // Prefills stored credentials before ValidateFormForPin subscribes and validates them.
        etPasswordPin.setText(settings.getSipPass());
        etPin.setText(settings.getSipUser());
        etOpcode.setText(settings.getOppCode());
        // Starts disabled; the subscription in ValidateFormForPin and the check at the end of
        // onCreate then set the real state.
        btnLoginPin.setEnabled(false);
        btnLoginPin.setTextColor(getResources().getColor(R.color.grey_500));

        ValidateFormForPin();

        radioConfDefault = findViewById(R.id.radio_conf_default);
        radioConf1 = findViewById(R.id.radio_conf_1);
        radioConf2 = findViewById(R.id.radio_conf_2);
        radioConf3 = findViewById(R.id.radio_conf_3);
        radioConfDefault.setOnClickListener(this);
        radioConf1.setOnClickListener(this);
        radioConf3.setOnClickListener(this);
        radioConf2.setOnClickListener(this);
        // The stored type is read into a fresh ZemSettings. A value outside 0 to 3 matches no
        // branch, so the radios keep the checked state set by the layout.
        int settConfVal = new ZemSettings(this).getConfigurationType();
        if (settConfVal == 0) {
            radioConfDefault.setChecked(true);
            radioConf1.setChecked(false);
            radioConf2.setChecked(false);
            radioConf3.setChecked(false);
        } else if (settConfVal == 1) {
            radioConfDefault.setChecked(false);
            radioConf1.setChecked(true);
            radioConf2.setChecked(false);
            radioConf3.setChecked(false);
        } else if (settConfVal == 2) {
            radioConfDefault.setChecked(false);
            radioConf1.setChecked(false);
            radioConf2.setChecked(true);
            radioConf3.setChecked(false);
        } else if (settConfVal == 3) {
            radioConfDefault.setChecked(false);
            radioConf1.setChecked(false);
            radioConf2.setChecked(false);
            radioConf3.setChecked(true);
        }


        // Sets the button state for the prefilled text.
        if (isFormValid()) {
            btnLoginPin.setTextColor(getResources().getColor(R.color.white));
            btnLoginPin.setEnabled(true);
        } else {
            btnLoginPin.setEnabled(false);
            btnLoginPin.setTextColor(getResources().getColor(R.color.grey_500));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        // clear disposes the pending load without closing the container, so its callbacks cannot
        // reach this finished screen.
        loads.clear();
        activity = null;
    }

    /**
     * Unregistering here pairs with the registration in onResume, so the receiver is never
     * unregistered without a matching registration.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Progressdialog makes sure pDialog exists before show is called.
     */
    public void showProgressBar() {
        Progressdialog();
        pDialog.show();

    }

    /**
     * Starts the SIP service and saves isAccountCreated, so SplashScreen goes straight to
     * MainActivity on later launches. It then opens MainActivity, reordering an existing one to
     * the front, and finishes sign-in.
     */
    public void startMainActivity() {
        Log.e("XML Data load", "--Xml Load Success");
        startService(new Intent(getBaseContext(), PjSipService.class));
        settings.setIsAccountCreated(true);
        settings.save();
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    public void unregisterListeners() {
        unregisterReceiver(this.receiver);
    }
}
