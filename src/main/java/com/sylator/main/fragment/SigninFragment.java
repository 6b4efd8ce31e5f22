/*
 * Shows the sign-in form, fills it from ZemSettings, and enables the login button only while the
 * three inputs pass isFormValid. On login it saves the entries and fetches configuration on a
 * background thread, then switches the main activity to the dialer tab. It also lets the user pick
 * one of four configuration types through radio buttons stored in settings. It tints the
 * registration icon from SipProfile whenever SIP registration state changes. onCreateView must run
 * before onResume, because onResume reads the radio buttons and views that onCreateView binds. The
 * fragment registers as a registration listener in onResume and unregisters in onStop and
 * onDestroy.
 */
package com.sylator.main.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.sylator.app.R;
import com.sylator.dialpad.DialerFragment;
import com.sylator.main.Application;
import com.sylator.main.activity.MainActivity;
import com.sylator.main.listener.OnMainMenuClickListener;
import com.sylator.main.utils.KeyboardControl;
import com.sylator.main.utils.OppCodeClass;
import com.sylator.main.utils.ZemSettings;
import com.sylator.sipcore.engine.SipProfile;
import com.sylator.sipcore.listener.OnSipAccountRegisterListener;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import org.pjsip.pjsua2.pjsip_status_code;

public class SigninFragment extends Fragment implements  View.OnClickListener, OnSipAccountRegisterListener {

    @Bind(R.id.et_opcode)
    EditText opCodeInput;
    @Bind(R.id.et_pin)
    EditText pinInput;
    @Bind(R.id.et_password_pin)
    EditText passwordPinInput;
    @Bind(R.id.btn_login_pin)
    Button loginButton;
    @Bind(R.id.regStatus)
    ImageView regStatusIcon;
    @Bind(R.id.btn_menu)
    ImageView menuButton;
    /**
     * Created in onCreateView and read by onLoginPressed to store the entries; it is null until
     * the view has been built.
     */
    ZemSettings settings;

    /**
     * Built on first use by Progressdialog and reused for every later load.
     */
    private ProgressDialog pDialog;
    /**
     * The configuration load under way. onDestroy disposes it, so a late answer never reaches a
     * detached fragment.
     */
    private final CompositeDisposable loads = new CompositeDisposable();
    /**
     * Found in onCreateView; the digit in each name is the configuration type, from 0 to 3, that
     * the radio stands for in settings.
     */
    RadioButton conf0Radio;
    RadioButton conf1Radio;
    RadioButton conf2Radio;
    RadioButton conf3Radio;
    /**
     * Set in onCreateView; showSnackbar shows nothing while it is null.
     */
    View  rootView;


    /**
     * The pin and password need at least two characters and the opcode at least one; for example
     * pin "12", password "ab" and opcode "7" give true, while pin "1" gives false.
     * TextUtils.isEmpty treats null as empty, so a null input yields false instead of throwing.
     */
    static Boolean isFormValid(CharSequence pin, CharSequence pinpassword, CharSequence opcode) {
        boolean pinBool = !TextUtils.isEmpty(pin) && pin.length() >= 2;
        boolean pinPasswordBool = !TextUtils.isEmpty(pinpassword) && pinpassword.length() >= 2;
        boolean opCodeBool = !TextUtils.isEmpty(opcode) && opcode.length() >= 1;
        return pinBool && pinPasswordBool && opCodeBool;
    }

    /**
     * Any exception from the colour lookup is printed and swallowed, which leaves the icon with
     * its previous tint.
     */
    private void updateRegStatus() {
        try {
            regStatusIcon.setColorFilter(SipProfile.getInstance().getStatusColor(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /****** Process the request of getting  configuration from server *******/
    void loadConfigurationFromServer() {

        Log.e("ConfigurationFromServer","step 1");

        showProgressBar();
        if (pDialog != null) {
            pDialog.setMessage("Loading data..please wait..");
        }
        // The load runs on the io scheduler and its results arrive on the main thread, so the
        // callbacks can touch views; adding it to loads lets onDestroy dispose it.
        loads.add(OppCodeClass.loadData(getActivity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }


            @Override
            public void onError(Throwable e) {
                // On failure the dialog is closed and a generic message is shown instead of the
                // error text.
                hideProgressBar();
                e.printStackTrace();
                showSnackbar(getString(R.string.configuration_load_failed));
            }

            @Override
            public void onNext(String s) {
                hideProgressBar();
                Log.e(this.getClass().getName(), "getConfigurationFromServer----" + s);
                // Only a reply equal to "Success", ignoring case, opens the dialer; any other
                // string is shown to the user as the message.
                if (s.equalsIgnoreCase("Success")) {
                    openDialerAfterLogin();
                } else {
                    showSnackbar(s);
                }
            }
        }));
    }

    /**
     * The cast assumes the host is MainActivity. Position 1 of the bottom navigation is treated as
     * the dialer tab.
     */
    void openDialerAfterLogin() {
        ((MainActivity) getActivity()).setBottomNavigationPosition(1);


        // The handler is null until the dialer has created it; in that case no reconnect message
        // is sent.
        if (DialerFragment.handler != null) {
            Message.obtain(DialerFragment.handler, DialerFragment.MSG_TYPE.SIP_RECONNECT).sendToTarget();
        }

        KeyboardControl.hideKeyboard(getActivity(), getActivity().getCurrentFocus());

    }

    /**
     * The dialog is cancelable, so the back key closes it, but the load keeps running and its
     * callbacks still fire.
     */
    public void Progressdialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);

        }

    }


    public void ValidateFormForPin(){

        // skip(1) drops the current text that textChanges emits on subscription. The setText calls
        // in onCreateView come after this subscription, so the prefilled values count as the first
        // changes.
        Flowable<CharSequence> pinObs = RxJavaInterop.toV2Flowable(RxTextView.textChanges(pinInput).skip(1));
        Flowable<CharSequence> passwordObs = RxJavaInterop.toV2Flowable(RxTextView.textChanges(passwordPinInput).skip(1));
        Flowable<CharSequence> opcodeObs = RxJavaInterop.toV2Flowable(RxTextView.textChanges(opCodeInput).skip(1));

        DisposableSubscriber<Boolean> buttonStateSubscriber = new DisposableSubscriber<Boolean>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.e("error", "there was an error");
            }

            @Override
            public void onNext(Boolean valid) {
                if (valid) {
                    Log.e("---", "button enabled");

                    loginButton.setTextColor(getResources().getColor(R.color.white));
                    loginButton.setEnabled(true);
                } else {
                    Log.e("---", "button disabled");
                    loginButton.setEnabled(false);
                    loginButton.setTextColor(getResources().getColor(R.color.grey_500));
                }
            }
        };
        // combineLatest stays silent until all three fields have emitted, then recomputes
        // isFormValid from the latest text of each whenever any one changes; before that, the
        // button keeps the state the layout gives it.
        Flowable.combineLatest(pinObs, passwordObs, opcodeObs, (pin, pinpassword, opcode) -> isFormValid(pin, pinpassword, opcode)).subscribe(buttonStateSubscriber);

    }

    void showSnackbar(String message) {
        if (rootView != null) {
            // A duration of 2000 is taken as milliseconds, not as one of the Snackbar length
            // constants.
            Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.login_page_holder), message, 2000);
            View snackbarView = snackbar.getView();

            TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
            snackbarTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Wrap-content width lets the centred text sit in the middle of the bar.
            snackbarTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            snackbar.show();
        }
    }

    public void hideProgressBar() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }


    /**
     * The callback may arrive on another thread, so the update is posted to the UI thread; the
     * parameters are ignored and the colour is read from SipProfile.
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String statusText, int statusCode, String reasonText) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRegStatus();
            }
        });


    }
    @Override
    public void onClick(View v) {
        // Each click loads a fresh ZemSettings; the clicked radio's index is written and only that
        // radio is left checked.
        ZemSettings zemSettings = new ZemSettings(getActivity());
        switch (v.getId()) {

            case R.id.radio_conf_default:
                zemSettings.setConfigurationType(0);
                conf0Radio.setChecked(true);
                conf1Radio.setChecked(false);
                conf2Radio.setChecked(false);
                conf3Radio.setChecked(false);

                break;
            case R.id.radio_conf_1:
                zemSettings.setConfigurationType(1);
                conf0Radio.setChecked(false);
                conf1Radio.setChecked(true);
                conf2Radio.setChecked(false);
                conf3Radio.setChecked(false);

                break;

            case R.id.radio_conf_2:
                zemSettings.setConfigurationType(2);
                conf0Radio.setChecked(false);
                conf1Radio.setChecked(false);
                conf2Radio.setChecked(true);
                conf3Radio.setChecked(false);
                break;
            case R.id.radio_conf_3:
                zemSettings.setConfigurationType(3);
                conf0Radio.setChecked(false);
                conf1Radio.setChecked(false);
                conf2Radio.setChecked(false);
                conf3Radio.setChecked(true);
                break;

            default:
                break;
        }

        // save runs for every click, including ids not matched above, in which case the settings
        // are stored unchanged.
        zemSettings.save();

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.activity_login, container, false);


        // Binding must come before ValidateFormForPin, which reads the bound inputs.
        ButterKnife.bind(this, rootView);
        ValidateFormForPin();
        settings = new ZemSettings(getActivity());
        pinInput.setText(settings.getSipUser());
        opCodeInput.setText(settings.getOppCode());
        passwordPinInput.setText(settings.getSipPass());
        // Each cursor is placed at the end of its prefilled text.
        opCodeInput.setSelection(settings.getOppCode().length());
        pinInput.setSelection(settings.getSipUser().length());
        passwordPinInput.setSelection(settings.getSipPass().length());

        conf0Radio = rootView.findViewById(R.id.radio_conf_default);
        conf1Radio = rootView.findViewById(R.id.radio_conf_1);
        conf2Radio= rootView.findViewById(R.id.radio_conf_2);
        conf3Radio = rootView.findViewById(R.id.radio_conf_3);

        // Only these four radios use this fragment as their click listener, so onClick sees no
        // other views here.
        conf0Radio.setOnClickListener(this);
        conf1Radio.setOnClickListener(this);
        conf3Radio.setOnClickListener(this);
        conf2Radio.setOnClickListener(this);


        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener here as well as in onStop covers both teardown paths.
        Application.getInstance().removeUIListener(OnSipAccountRegisterListener.class, this);
        // clear disposes the pending load, and the same container can still take a new one.
        loads.clear();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Settings are read again on each resume, so the radios match the stored type; a value
        // outside 0 to 3 leaves the radios as they were.
        int configurationtype = new ZemSettings(getActivity()).getConfigurationType();

        if (configurationtype == 0 ) {
            conf0Radio.setChecked(true);
            conf1Radio.setChecked(false);
            conf2Radio.setChecked(false);
            conf3Radio.setChecked(false);
        } else if (configurationtype == 1) {
            conf0Radio.setChecked(false);
            conf1Radio.setChecked(true);
            conf2Radio.setChecked(false);
            conf3Radio.setChecked(false);
        } else if (configurationtype == 2) {
            conf0Radio.setChecked(false);
            conf1Radio.setChecked(false);
            conf2Radio.setChecked(true);
            conf3Radio.setChecked(false);
        } else if (configurationtype == 3) {
            conf0Radio.setChecked(false);
            conf1Radio.setChecked(false);
            conf2Radio.setChecked(false);
            conf3Radio.setChecked(true);
        }
        menuButton.setVisibility(View.VISIBLE);
        regStatusIcon.setVisibility(View.VISIBLE);
        // The icon is tinted before registering, so it is correct even if no registration event
        // arrives.
        regStatusIcon.setColorFilter(SipProfile.getInstance().getStatusColor(getActivity()));


        // Paired with the removal in onStop, so callbacks arrive only between resume and stop.
        Application.getInstance().addUIListener(OnSipAccountRegisterListener.class, this);


    }
    @Override
    public void onStop() {
        super.onStop();
        Application.getInstance().removeUIListener(OnSipAccountRegisterListener.class, this);
    }

    /**
     * The menu actions go to the host activity, which must implement OnMainMenuClickListener or
     * the cast throws on the first item click.
     */
    public void showPopup(View v) {

        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_about_us:
                        ((OnMainMenuClickListener) getActivity()).showAboutUs();
                        break;
                    case R.id.action_privacy:
                        ((OnMainMenuClickListener) getActivity()).showPrivacyPolicy();
                        break;
                    case R.id.action_quit:
                        ((OnMainMenuClickListener) getActivity()).quitApp();
                        break;
                    default:
                        break;
                }
                // Returning false reports the item as not consumed.
                return false;
            }
        });

    }
    /**
     * Progressdialog runs first so that pDialog is non-null when show is called.
     */
    public void showProgressBar() {
        Progressdialog();
        pDialog.show();
    }

    @OnClick(R.id.btn_login_pin)
    void onLoginPressed() {

        // Values are trimmed before saving, so leading or trailing spaces never reach the
        // settings.
        String pin = pinInput.getText().toString().trim();
        String password = passwordPinInput.getText().toString().trim();
        String opCode = opCodeInput.getText().toString().trim();

        settings.setOppCode(opCode);
        settings.setSipUser(pin);
        settings.setSipPass(password);
        // The entries are saved before the load starts, so they persist even when the
        // configuration request fails.
        settings.save();


        loadConfigurationFromServer();

    }

    @OnClick(R.id.btn_menu)
    void onMenuPressed() {

        // The popup is anchored to the menu button itself.
        showPopup(menuButton);
    }
}
