/*
 * A channel subclass that leaves executeHandleData with an empty body.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

/**
 * @Description : EAS接口实现
 */
public class ScMultiEASChannelHandleService extends ScMultiChannelHandleService {

    @Override
    protected void executeHandleData() {
    }

}
