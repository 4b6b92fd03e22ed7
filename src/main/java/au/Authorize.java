/*
 * Supplies the application's authentication parameters from a static array of five strings that is
 * filled on first use. getParam loads them through loadParams, which reads application properties
 * when "sid" is set and otherwise reads the bundled resource "fi". getAuthState classifies the
 * first parameter. A failed load leaves params null, so the next getParam call tries again.
 */
package au;

import java.io.DataInputStream;

import unnamed.AppController;
import unnamed.Store;

public class Authorize {
	public static String[] params;

	/**
	 * 指定番号の認証パラメータを返す
	 * @param index パラメータ番号
	 */
	public static final String getParam(int index) {
		if (params == null && !loadParams()) {
			return null;
		}
		// An out-of-range index, including a negative one, gives null rather than an exception.
		if (index >= 0 && index < params.length) {
			return params[index];
		}
		return null;
	}
	
	/**
	 * Maps the first parameter to a state code: missing is 0, "-1" is 1, "0" is 2, and any other
	 * value is 3.
	 */
	public static final int getAuthState() {
		String param = getParam(0);
		if (param == null) {
			return 0;
		} else if (param.equals("-1")) {
			return 1;
		} else if(param.equals("0")) {
			return 2;
		}
		return 3;
	}
	
	/**
	 * 認証パラメータを読み込む
	 */
	public static final boolean loadParams() {
		try {
			String url;
			DataInputStream dis = null;
			try {
				try {
					params = new String[5];
					
					// JADより認証情報を読み込み
					params[0] = AppController.midlet.getAppProperty("sid");
					if (params[0] == null) {
						// リソースファイルから認証情報を読み込み
						dis = Store.openResource("fi");					
						
						byte[] bytes = new byte[dis.available()];
						int readLen = dis.read(bytes);
						
						String body = new String(bytes, 0, readLen);
						String[] rows = AppController.split(body, '\n');
						
						int i = 0;
						for (i = 0; i < params.length; i++) {
							// Keeps the text after the first '=' and drops the row's last
							// character, so "k=ab" plus one trailing character yields "ab". Fewer
							// than five rows throws, and the load then ends in the failure path
							// below.
							params[i] = rows[i].substring(rows[i].indexOf("=") + 1, rows[i].length() - 1);
						}
					} else {
						// 残りの認証情報もJADから読み込み
						params[1] = AppController.midlet.getAppProperty("auth-mode");
						params[2] = AppController.midlet.getAppProperty("auth-value");
						params[3] = AppController.midlet.getAppProperty("opid");
						url = AppController.midlet.getAppProperty("surl");
						params[4] = url;
						return true;
					}
					return true;
				} finally {
					if (dis != null) {
						// ストリームを閉じる。
						try {
							dis.close();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				
			}
		} catch (Throwable e) {
			// 失敗
		}
		// Reached only when an exception escaped; clearing params makes the next getParam retry
		// the load.
		params = null;
		return false;
	}

}
