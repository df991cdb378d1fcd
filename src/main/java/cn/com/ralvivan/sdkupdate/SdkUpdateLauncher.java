package cn.com.ralvivan.sdkupdate;

import android.content.Context;

/**
 * Once it knows the context, the server address and the port, it has SdkLoader fetch a newer
 * implementation from the update server beside that server.
 */
public class SdkUpdateLauncher {
	private Context context;
	private String serverAddress;
	private int serverPort;

	public void setContext(Context context) {
		this.context = context;
		launch();
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		launch();
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
		launch();
	}

	private void launch() {
		if (context != null && serverAddress != null && serverPort > 0) {
			SdkLoader.getInstance().tryDownloadNewSdk2Local(context, serverAddress, serverPort);
		}
	}
}
