/*
 * A channel subclass whose executeHandleData hook is left empty.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

/**
 * @Description : 星空实现
 */
public class ScMultiXkChannelHandleService extends ScMultiChannelHandleService {

    @Override
    protected void executeHandleData() {
    }

}
