package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.dto.UpgradeGroupDTO;
import com.torvilor.avcontroller.dto.UpgradeTaskDetailDTO;
import com.torvilor.avcontroller.dto.UpgradingDevice;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.UpgradeGroup;
import com.torvilor.avcontroller.pojo.UpgradeTask;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.exceptions.FlowException;

import java.util.List;

/**
 * A task is looked up by task id and holds a list of UpgradeTaskDetail entries. A single detail is
 * found by its own job id, by mac, or by mac within one task.
 */
public interface SwitchUpgradeService {
	/**
	 * @param devices
	 * @param taskType see {@link UpgradeTask}
	 * @param rebootType see {@link UpgradeTask}
	 * @param product
	 * @param imageType see {@link UpgradeTask}
	 * @param siteId
	 * @throws Exception
	 */
	long createUpgradeTask(List<UpgradeDto> devices, int taskType, int rebootType, String product, int imageType, Long siteId)throws Exception;
	
	void startSuspendedTask(UpgradeTaskDetail d);
	
	/**
	 * @param id
	 * @return UpgradeTask
	 */
	UpgradeTask getUpgradeTask(long id);
	
	/**
	 * @param taskId
	 * @return List<UpgradeTaskDetail>
	 */
	List<UpgradeTaskDetail> getUpgradeTaskDescs(long taskId);
	
	/**
	 * @param id
	 * @return UpgradeTaskDetail
	 */
	UpgradeTaskDetail getUpgradeTaskDesc(long id);
	
	UpgradeTaskDetail getUpgradeTaskDesc(String serial);
	
	List<UpgradeTask> getRunningUpgradeTask();
	
	List<UpgradeTaskDetail> getRunningApUpgradeTaskDetail();
	
	List<UpgradeTaskDetail> getRunningUpgradeTaskDetails();
	
	Long getRunningMeshUpgradeCount(String sn, Long taskId);
	
	/**
	 * get the list of task detail corresponding to the scheduled reboot of mesh devices
	 * @return
	 */
	List<UpgradeTaskDetailDTO> getWaitRebootUpgradeTaskDetails();
	
	void setUpgradeTaskTimeout();
	
	void updateTaskDetail(UpgradeTaskDetail d);
	void updateTask(UpgradeTask t);
	/**
	 * update upgrade task detail, which corresponds to the given device
	 * @param switchDesc
	 */
	void checkUpgrade(DiscoveryDevices switchDesc);
	/**
	 * check if the device specified by the serials, have corresponding updating task running.
	 * @param serials
	 * @return
	 * 
	 */
	boolean checkRunningTask(List<String> serials);
	/**
	 * clean outdated tasks that are done or failed
	 */
	void cleanDirtyData();
	/**
	 * get running upgrade task detail specified with serials
	 * @return
	 */
	List<UpgradeTaskDetail> getRunningTaskDetails(List<String> sns);
	
	/**
	 * restart devices which is ready
	 * @param serials
	 */
	void delayReboot(String[] serials);
	/**
	 * restart all devices which is ready
	 */
	void delayRebootAll();
	
	void cancel(long taskId);
	public List<UpgradeGroupDTO> grouplist(Long siteId);
	public void initGroupList(Long siteId);
	public void active(long id , int active);
	/**
	 * Unlike most methods here, scheduling can fail with a checked FlowException that callers must
	 * handle.
	 */
	void schedule(long id, int fwtype, long schedule) throws FlowException;
	/**
	 * Overload that takes a site id and a product instead of an explicit device list.
	 */
	long createUpgradeTask(Long siteid, int taskType, int reboottype,String product,int imagetype) throws Exception;
	/**
	 * The site id is a String here, while other methods in this interface take it as a Long.
	 */
	public UpgradeGroup getgroup(Long siteId, String product);
	public void updateGroup(UpgradeGroup group);
	public List<UpgradeTaskDetailDTO> getUpgradeTaskDescsDtos(long taskId);
	public Msg ap_downgrade(long taskId, String ip);
	/**
	 * Narrows the serial lookup to one task, unlike the single-argument serial overload.
	 */
	UpgradeTaskDetail getUpgradeTaskDesc(String serial, Long taskid);
	/**
	 * get upgrading device list
	 * @return
	 */
	public UpgradingDevice upgradingDevice();
	
	public Msg checkCanbeReboot(String serial);
	
	/**
	 * get upgrade task detail entry
	 * @return UpgradeTaskDetail
	 */
	UpgradeTaskDetail getUpgradeTaskDetail(TmpDevice tmpdevice);
	/**
	 * get running (including scheduled) upgrade task 
	 * @return
	 */
	List<UpgradeTask> getUploadingUpgradeTask();
}
