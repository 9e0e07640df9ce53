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
	 * @param upgradeDtos
	 * @param taskType see {@link UpgradeTask}
	 * @param upgradeMode see {@link UpgradeTask}
	 * @param taskName
	 * @param priority see {@link UpgradeTask}
	 * @param siteid
	 * @throws Exception
	 */
	long createUpgradeTask(List<UpgradeDto> upgradeDtos, int taskType, int upgradeMode, String taskName, int priority, Long siteid)throws Exception;
	
	void startSuspendedTask(UpgradeTaskDetail upgradeTaskDetail);
	
	/**
	 * @param taskId
	 * @return UpgradeTask
	 */
	UpgradeTask getUpgradeTask(long taskId);
	
	/**
	 * @param taskId
	 * @return List<UpgradeTaskDetail>
	 */
	List<UpgradeTaskDetail> getUpgradeTaskDescs(long taskId);
	
	/**
	 * @param jobId
	 * @return UpgradeTaskDetail
	 */
	UpgradeTaskDetail getUpgradeTaskDesc(long jobId);
	
	UpgradeTaskDetail getUpgradeTaskDesc(String mac);
	
	List<UpgradeTask> getRunningUpgradeTask();
	
	List<UpgradeTaskDetail> getRunningApUpgradeTaskDetail();
	
	List<UpgradeTaskDetail> getRunningUpgradeTaskDetails();
	
	Long getRunningMeshUpgradeCount(String mac, Long siteId);
	
	/**
	 * get the list of task detail corresponding to the scheduled reboot of mesh devices
	 * @return
	 */
	List<UpgradeTaskDetailDTO> getWaitRebootUpgradeTaskDetails();
	
	void setUpgradeTaskTimeout();
	
	void updateTaskDetail(UpgradeTaskDetail upgradeTaskDetail);
	void updateTask(UpgradeTask upgradeTask);
	/**
	 * update upgrade task detail, which corresponds to the given device
	 * @param newDiscoveryDevices
	 */
	void checkUpgrade(DiscoveryDevices newDiscoveryDevices);
	/**
	 * check if the device specified by the macs, have corresponding updating task running.
	 * @param macs
	 * @return
	 * 
	 */
	boolean checkRunningTask(List<String> macs);
	/**
	 * clean outdated tasks that are done or failed
	 */
	void cleanDirtyData();
	/**
	 * get running upgrade task detail specified with macs
	 * @return
	 */
	List<UpgradeTaskDetail> getRunningTaskDetails(List<String> macs);
	
	/**
	 * restart devices which is ready
	 * @param macs
	 */
	void delayReboot(String[] macs);
	/**
	 * restart all devices which is ready
	 */
	void delayRebootAll();
	
	void cancel(long taskid);
	public List<UpgradeGroupDTO> grouplist(Long siteId);
	public void initGroupList(Long siteId);
	public void active(long id , int active);
	/**
	 * Unlike most methods here, scheduling can fail with a checked FlowException that callers must
	 * handle.
	 */
	void schedule(long id, int scheduleType, long scheduleTime) throws FlowException;
	/**
	 * Overload that takes an upgrade group id instead of an explicit device list, and takes no
	 * site id.
	 */
	long createUpgradeTask(Long group, int taskType, int upgradeMode,String taskName,int priority) throws Exception;
	/**
	 * The site id is a String here, while other methods in this interface take it as a Long.
	 */
	public UpgradeGroup getgroup(Long groupId, String siteId);
	public void updateGroup(UpgradeGroup ug);
	public List<UpgradeTaskDetailDTO> getUpgradeTaskDescsDtos(long taskId);
	public Msg ap_downgrade(long dev_auto_id, String mac);
	/**
	 * Narrows the mac lookup to one task, unlike the single-argument mac overload.
	 */
	UpgradeTaskDetail getUpgradeTaskDesc(String mac, Long taskId);
	/**
	 * get upgrading device list
	 * @return
	 */
	public UpgradingDevice upgradingDevice();
	
	public Msg checkCanbeReboot(String mac);
	
	/**
	 * get upgrade task detail entry
	 * @return UpgradeTaskDetail
	 */
	UpgradeTaskDetail getUpgradeTaskDetail(TmpDevice device);
	/**
	 * get running (including scheduled) upgrade task 
	 * @return
	 */
	List<UpgradeTask> getUploadingUpgradeTask();
}
