package mc.activity.login;

import android.app.Activity;

/**
 * 忘记密码
 */
public class ForgetPwd extends Activity {
}
