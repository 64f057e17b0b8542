// Stand-in for the platform class kd.bos.mvc.SessionManager: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Called by a view when it is created. */
    public void putView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    /** Called by a view when it closes. */
    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
