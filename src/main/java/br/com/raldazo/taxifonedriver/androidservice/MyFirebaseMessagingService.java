package br.com.raldazo.taxifonedriver.androidservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.action.MessageAction;
import br.com.raldazo.taxifonedriver.action.OnJobMessageAction;
import br.com.raldazo.taxifonedriver.action.OnJobUpdateMessageAction;
import br.com.raldazo.taxifonedriver.action.OnPendenciesMessageAction;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.MessageAwareActivity;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.AcknowledgeMessage;
import br.com.raldazo.taxifonedriver.message.JobMessage;
import br.com.raldazo.taxifonedriver.message.JobUpdateMessage;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.message.LogoffMessage;
import br.com.raldazo.taxifonedriver.message.LogoutMessage;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.message.TextMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.NotificationService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the push messages of the server. Each one is parsed, acknowledged when the server sent
 * it on its own (not as a reply), handled by the action of its type and then posted on EventBus
 * for the open screens.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * The device's push token, or null when it is not available.
     */
    public static String getFirebaseInstanceToken() {
        try {
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            return task.isSuccessful() ? task.getResult() : null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "token indisponivel", e);
            return null;
        }
    }

    /**
     * A new token is registered with the server right away when a company is stored; otherwise it
     * goes with the next login.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "novo token: " + token);
        Company company = Preferences.getInstance(getApplicationContext()).getCompany();
        if (company != null) {
            UpstreamMessageService.send(MessageBuilder.create().createRegistryMobileMessage(company), getApplicationContext());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();
        Map<String, String> data = remoteMessage.getData();

        // Login details (token and remote id) come without a message header.
        if (!data.containsKey("header") && data.containsKey("token") && data.containsKey("remoteId")) {
            String title = StringUtil.notEmptyOrElse(data.get("title"), context.getString(R.string.app_name));
            String text = StringUtil.notEmptyOrElse(data.get("text"), context.getString(R.string.login_details_notification_text));
            new NotificationService(context).showLoginDetailsNotification(title, text, data);
            return;
        }

        Message message = MessageBuilder.messageFromMap(data);
        if (message == null) {
            return;
        }

        Log.d(TAG, "mensagem recebida: " + message.getHeader().getMessageType());
        processMessage(message, context);
    }

    private void processMessage(Message message, Context context) {
        // Messages the server sends on its own are acknowledged; replies are not.
        if (!(message instanceof AcknowledgeMessage) && StringUtil.isNullOrEmpty(message.getHeader().getMessageOriginId())) {
            UpstreamMessageService.send(MessageBuilder.create().createAcknowledgeMessage(message), context);
        }

        MessageAction action = getMessageAction(message);
        if (action != null) {
            action.execute(message, context);
        }

        // OnJobUpdateMessageAction posts its own event.
        if (!(message instanceof JobUpdateMessage)) {
            EventBus.getDefault().post(new MessageEvent(message));
        }
    }

    /**
     * The action for the message's type, or null when the open screens alone handle it.
     */
    private static MessageAction getMessageAction(Message message) {
        if (message instanceof JobMessage) {
            return new OnJobMessageAction();
        } else if (message instanceof JobUpdateMessage) {
            return new OnJobUpdateMessageAction();
        } else if (message instanceof PendenciesMessage) {
            return new OnPendenciesMessageAction();
        } else if (message instanceof StatusMessage) {
            return (statusMessage, context) -> TaxifoneDriverStatus.change((StatusMessage) statusMessage, context);
        } else if (message instanceof LogoutMessage || message instanceof LogoffMessage) {
            return (logoutMessage, context) -> HomeActivity.logout(context);
        } else if (message instanceof LoginResponseMessage) {
            return MyFirebaseMessagingService::onLoginResponseMessage;
        } else if (message instanceof TextMessage) {
            return MyFirebaseMessagingService::onTextMessage;
        }
        return null;
    }

    /**
     * The base's text is shown on the home screen with a beep; the driver's OK answers it.
     */
    private static void onTextMessage(Message message, Context context) {
        Intent intent = HomeActivity.showMessageIntent(((TextMessage) message).getBody().getText(), R.raw.beep, context);
        intent.putExtra(HomeActivity.EXTRA_TEXT_MESSAGE_ID, message.getHeader().getMessageId());
        context.startActivity(intent);
    }

    /**
     * A refused login that no screen is waiting for is shown as a notification.
     */
    private static void onLoginResponseMessage(Message message, Context context) {
        LoginResponseMessage loginResponseMessage = (LoginResponseMessage) message;
        String responseError = loginResponseMessage.getBody() == null ? null : loginResponseMessage.getBody().getResponseError();
        if (StringUtil.isNotNullOrEmpty(responseError) && !MessageAwareActivity.isAwaitingResponse(message)) {
            new NotificationService(context).showLoginErrorNotification(responseError);
        }
    }
}
