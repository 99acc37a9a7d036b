// Host stand-in: IClientViewProxy, sends control properties to the client; the host records them.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
}
