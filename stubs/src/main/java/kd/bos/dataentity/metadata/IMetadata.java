// Host stand-in: IMetadata, a named piece of metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {
    String getName();

    LocaleString getDisplayName();
}
