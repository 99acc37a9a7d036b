// Host stand-in: the host's form view. It keeps the form's parameter, model, plug-ins and controls,
// records every action a plug-in takes on it, and hands model changes to the plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Controls;
import host.Forms;
import host.Recorder;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.base.BaseModel;

public class FormView implements IFormView, BaseModel.ChangeListener {
    protected final FormShowParameter parameter;
    protected final JSONObject def;
    protected final String entityId;
    protected IDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final FormView parent;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, JSONObject def, String entityId, IDataModel model, FormView parent) {
        this.parameter = parameter;
        this.def = def;
        this.entityId = entityId;
        this.model = model;
        this.parent = parent;
        if (model instanceof BaseModel) {
            ((BaseModel) model).setChangeListener(this);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getDef() {
        return def;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        plugins.forEach(p -> p.propertyChanged(e));
    }

    /** The entry's grid, once made, drops the row from its selection. */
    @Override
    public void entryRowDeleted(String entryKey, int row) {
        Control c = controls.get(entryKey.toLowerCase());
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).rowDeleted(row);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> Controls.create(this, k));
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Only the page cache and the client view proxy are served in this stub; any other service
        // type gives null, while the platform's view serves more.
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, property, value) -> Recorder.add("property " + key + "." + property + " = " + Recorder.show(value));
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Recorder.add("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Recorder.add("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Recorder.add("enable " + enable + " [" + row + "]: " + String.join(",", keys));
    }

    /**
     * This and the other message, notification and confirm methods below only record the text in
     * this stub, while the platform shows them on the client.
     */
    @Override
    public void showMessage(String message) {
        Recorder.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Recorder.add("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        Recorder.add("error message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        Recorder.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Recorder.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Recorder.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Forms.confirmShown(this, listener);
        Recorder.add("confirm [" + (listener == null ? "" : listener.getCallBackId()) + "]: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null ? "" : " | " + detail), options, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Recorder.add("operation result: " + result);
    }

    @Override
    public void showForm(FormShowParameter p) {
        Forms.shown(this, p);
        CloseCallBack cb = p.getCloseCallBack();
        Recorder.add("show " + p.getFormId() + " " + Recorder.show(p.getCustomParams())
                + " (" + p.getOpenStyle().getShowType() + ")" + (cb == null ? "" : " callback=" + cb.getActionId()));
    }

    @Override
    public void showLoading(LocaleString message) {
        Recorder.add("loading: " + message);
    }

    @Override
    public void showProgressLoading(LocaleString message, int percent) {
        Recorder.add("loading " + percent + "%: " + message);
    }

    @Override
    public void hideLoading() {
        Recorder.add("loading hidden");
    }

    @Override
    public void openUrl(String url) {
        Recorder.add("open url: " + url);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The milliseconds argument is ignored in this stub, while the platform waits that long
        // before the callback.
        Forms.clientCallBack(this, name);
    }

    @Override
    public void updateView() {
        // Only recorded in this stub, while the platform sends the form's current data to the
        // client.
        Recorder.add("update view");
    }

    @Override
    public void updateView(String key) {
        Recorder.add("update view: " + key);
        Control c = controls.get(key.toLowerCase());
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).packageRows();
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Recorder.add("control " + key + ": " + Recorder.show(metadata));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Recorder.add("return data: " + Recorder.show(data));
    }

    /**
     * Does nothing in this stub, while the platform saves the show parameter to the page cache.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Does nothing in this stub, while the platform sends the given view's pending client actions.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel() || closed) {
            return;
        }
        closed = true;
        Recorder.add("close " + parameter.getFormId());
        Forms.afterClose(this);
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof ICloseCallBack) {
            ((ICloseCallBack) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getPlugin(), cb.getActionId(), returnData));
        }
    }

    @Override
    public String toString() {
        return parameter.getFormId() + "@" + getPageId();
    }

    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        // The duration is ignored in this stub, while the platform shows the notification for that
        // long.
        showSuccessNotification(message);
    }

    /** The controls made so far. */
    public java.util.Collection<Control> getControls() {
        return controls.values();
    }
}
