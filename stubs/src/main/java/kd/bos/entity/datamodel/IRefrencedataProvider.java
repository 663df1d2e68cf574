// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills the basedata that loaded data entities refer to. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType dType);
}
