/*
 * Keeps a stack of activities. exit finishes them newest first and then ends the process.
 */
package cn.jalvilia.mobile.gui;

import android.app.Activity;
import android.app.Application;

import java.util.Stack;

/**
 * 
 * <p>
 * 界面流程控制（单例模式）
 * </p>
 */
public class Session extends Application {
	
	private static Session instance;
    private Stack<Activity> history = new Stack<Activity>();
    
    /**
     * 提供单例模式的入口
     * @return Session
     */
    public static Session getInstance() {
        // Created lazily here when first asked for, not taken from the running application.
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public void addActivity(Activity c) {
        history.push(c);
    }

    public void exit() {
        while (!history.empty()) {
            Activity activity = history.pop();
            activity.finish();
        }
        System.exit(0);
    }
}
