/*
 * A channel subclass whose executeHandleData override does nothing.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

/**
 * @Description : 远程星瀚接口实现
 */
public class ScMultiRemoteCosmicChannelHandleService extends ScMultiChannelHandleService {

    @Override
    protected void executeHandleData() {
    }


}
