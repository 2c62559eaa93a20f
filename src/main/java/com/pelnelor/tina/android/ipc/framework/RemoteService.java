package com.pelnelor.tina.android.ipc.framework;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the remote process. Results of register and login are delivered by the
 * implementation, not returned.
 */
public interface RemoteService extends IInterface {

	/**
	 * 注册模块，要求实现类别统一进行结果返回操作。
	 * @param fromClazz
	 * @param registerToken
	 */
	public void register(String fromClazz, String registerToken);

	/**
	 * 模块登录，要求实现类别统一进行结果返回操作。
	 * @param loginParamsJson
	 * @param loginType
	 * @param loginScope
	 */
	public void login(String loginParamsJson, String loginType, String loginScope);

	public void bindOthers(String clazzName);

	/**
	 * 动作转字符串
	 * @param act
	 * @return
	 */
	public String sActionStr(String act);

	/**
	 * 通知没有逻辑，仅仅唤醒主进程
	 * @param fromClazz
	 * @return
	 * @throws RemoteException
	 */
	public boolean onNoAction(String fromClazz) throws RemoteException;

	/**
	 * 返回远程进程的进程ID
	 * @return
	 */
	public int remotePID();
	
	/**
	 * 返回远程进程的启动服务名
	 * @return
	 */
	public String remoteClazz();

	/**
	 * 获取当前模块的优先级，数值越小越高，和尚多了没水吃
	 * @return
	 */
	public int getPriority();
}
