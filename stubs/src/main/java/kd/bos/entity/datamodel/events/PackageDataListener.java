// Host stand-in: PackageDataListener, asked to format the cells of a grid as it is drawn.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
