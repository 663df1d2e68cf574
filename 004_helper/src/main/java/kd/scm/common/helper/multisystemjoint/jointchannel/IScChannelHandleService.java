package kd.scm.common.helper.multisystemjoint.jointchannel;

/**
 * @Description :通道接口
 */
public interface IScChannelHandleService {
}
