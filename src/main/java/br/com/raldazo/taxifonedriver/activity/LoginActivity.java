/*
 * Login happens in two steps: a background registration of the device for the stored company, then
 * a login message job whose answer arrives through MessageAwareActivity. The login job is posted
 * only after a successful registration. Its outcome is handled in onReceiveMessageJob: success
 * opens the home screen, a send failure shows a toast, and a server rejection shows the server's
 * error text. If no answer comes, onMessageJobTimeout shows the same toast as a failed
 * registration.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.messagejob.LoginMessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJobResult;
import br.com.raldazo.taxifonedriver.service.AuthenticationService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.AlertDialogUtil;
import br.com.raldazo.taxifonedriver.util.AppToast;
import br.com.raldazo.taxifonedriver.util.taskexecutor.ProgressDialogTask;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

/**
 * Driver login for the stored company. The device is registered with the server (its push token),
 * so that the server's answer reaches it, and then the login message job is posted. A successful
 * login opens the home screen.
 */
public class LoginActivity extends MessageAwareActivity {

    private static final String TAG = "LoginActivity";

    private EditText userEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        userEditText = findViewById(R.id.userEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        Button loginButton = findViewById(R.id.loginButton);

        // Each click runs the whole sequence again, registration included.
        loginButton.setOnClickListener(v -> registerMobileAndLogin());
    }

    private void registerMobileAndLogin() {
        // The user name is trimmed but the password is not, so leading or trailing spaces stay
        // part of the password.
        final String user = userEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();

        // The registration runs off the main thread behind a progress dialog, with the HTTP total
        // timeout as its limit.
        TaskExecutor.getInstance().queue(new ProgressDialogTask<RemoteServiceResponse>(this, R.string.authenticating) {
            @Override
            public RemoteServiceResponse doInBackgroundOverride() {
                return new AuthenticationService(activity).registerMobile(Preferences.getInstance(activity).getCompany());
            }

            @Override
            public void onCompleteOverride(RemoteServiceResponse response) {
                if (response != null && response.isSuccess()) {
                    // A null response counts as a failure, so the login is posted only after a
                    // successful registration.
                    login(user, password);
                } else {
                    // Unregistered, the device could get no answer to the login.
                    AppToast.show(activity, R.string.auth_error);
                }
            }
        }, Preferences.getInstance(this).getHttpTotalTimeout());
    }

    private void login(String user, String password) {
        LoginMessageJob loginMessageJob = new LoginMessageJob(new LoginMessageJob.Params(user, password, true, false));
        postMessageJob(loginMessageJob, getString(R.string.authenticating));
    }

    @Override
    protected void onReceiveMessageJob(MessageJob messageJob) {
        MessageJobResult messageJobResult = messageJob.getResult();
        // The login screen is finished after starting the home screen, so going back does not
        // return to it.
        if (messageJobResult.isSucess()) {
            startActivity(HomeActivity.showIntent(this));
            finish();
        } else if (messageJobResult.isRequestFail()) {
            AppToast.show(this, R.string.message_send_generic_error);
        } else if (messageJobResult.isResponseFail()) {
            // The answer to a login job is a LoginResponseMessage, and its body holds the error
            // text shown to the driver.
            LoginResponseMessage responseMessage = (LoginResponseMessage) messageJobResult.getResponseMessage();
            AlertDialogUtil.showAlert(this, responseMessage.getBody().getResponseError());
        }
    }

    @Override
    protected void onMessageJobTimeout(MessageJob messageJob) {
        AppToast.show(this, getString(R.string.auth_error));
    }

    @Override
    protected boolean keepScreenOn() {
        // Overrides the base default, which keeps the screen on, so the login screen may turn off
        // while it is idle.
        return false;
    }
}
