// Host stand-in: ITreeEntryProp, marks an entry whose rows form a tree.
package kd.bos.entity.property;

public interface ITreeEntryProp {
}
