package com.torvilor.avcontroller.switchupgrade;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.pojo.Message;
import com.torvilor.avcontroller.pojo.UpgradeGroup;
import com.torvilor.avcontroller.pojo.UpgradeTask;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.MessageService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SwitchFwUpgradeTaskCheck {
    private ScheduledExecutorService upgradetaskcheck = Executors.newScheduledThreadPool(1);

    private static Logger LOG = LoggerFactory.getLogger(SwitchFwUpgradeTaskCheck.class);

    private long lastCompensateMessageTime = 0;
    private boolean isFirst = true;

    @Inject
    SwitchUpgradeService switchUpgradeService;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    MessageService messageServicel;


    DbContext db1 = Config.db1;

    @Init
    public void init() {
        upgradetaskcheck.scheduleWithFixedDelay(() -> {
            try {

                if (isFirst) {
                    switchUpgradeService.cleanDirtyData();
                    isFirst = false;
                }
                switchUpgradeService.setUpgradeTaskTimeout();
                // any running task
                boolean hasrunningtask = false;

                //check ap mesh upgrade
                List<UpgradeTaskDetail> apwaittingmesh = switchUpgradeService.getRunningApUpgradeTaskDetail();
                if (apwaittingmesh != null && apwaittingmesh.size() > 0) {
                    hasrunningtask = true;
                    LOG.info("ap image upgrade  {} tasks is wait for mesh ", apwaittingmesh.size());
                    for (UpgradeTaskDetail u : apwaittingmesh) {
                        Long runningMeshUpgradeCount = switchUpgradeService.getRunningMeshUpgradeCount(u.getSerial(), u.getTaskId());
                        LOG.info("ap image upgrade ,{} mesh is upgrading for {}", runningMeshUpgradeCount, u.getSerial());
                        if (runningMeshUpgradeCount == 0) {
                            LOG.info("ap image upgrade ,{},mesh upgrade done ,start upgrade root", u.getSerial());
                            switchUpgradeService.startSuspendedTask(u);
                        }
                    }
                }


                List<UpgradeTask> runningUpgradeTask = switchUpgradeService.getRunningUpgradeTask();
                if (runningUpgradeTask != null && runningUpgradeTask.size() > 0) {
                    hasrunningtask = true;
                    LOG.info("image upgrade  {} tasks is running ", runningUpgradeTask.size());

                    List<UpgradeTaskDetail> waitfordoreloaddetail = new ArrayList<>();
                    List<UpgradeTask> waitfordoreloadtask = new ArrayList<>();
                    // all child should wait for reload
                    boolean realdoreboot = true;
                    List<UpgradeTaskDetail> apnow = new ArrayList<>();
                    int reboottype = 0;
                    for (UpgradeTask u : runningUpgradeTask) {

                        Boolean needmsg = false;

                        List<UpgradeTaskDetail> upgradeTaskDescs = switchUpgradeService.getUpgradeTaskDescs(u.getId());
                        //if u is in uploading
                        if (u.getStatus() == 1) {
                            needmsg = false;
                            //check if any child is uploading
                            List<UpgradeTaskDetail> running = upgradeTaskDescs.stream().filter(d -> d.getStatus() == 1).collect(Collectors.toList());

                            // all child has uploaded firmware file
                            if (running.size() <= 0) {
                                LOG.info("image upgrade   task {} has no running child", u.getId());
                                //any child with status 2 is wait to reload
                                List<UpgradeTaskDetail> waitreload = upgradeTaskDescs.stream().filter(d -> d.getStatus() == 2).collect(Collectors.toList());
                                if (waitreload.size() > 0) {
                                    LOG.info("image upgrade   task {} , {}  child wait to reload", u.getId(), waitreload.size());
                                    if (u.getRebootType() == 0) {
                                        //wait to reload child
                                        for (UpgradeTaskDetail d : waitreload) {
                                            waitfordoreloaddetail.add(d);
                                        }
                                        waitfordoreloadtask.add(u);
                                    } else {
                                        // send msg
                                        LOG.info("image upgrade  task wait reboot  {} ", u.getId());
                                        reboottype = u.getRebootType();
                                        u.setStatus(2);
                                        u.setUpdateTime(System.currentTimeMillis());
                                        switchUpgradeService.updateTask(u);
                                        boolean b = hasOtherUploadingtask();
                                        // send msg
                                        // we should check there is not other task that is uploading
                                        if (!b) {
                                            LOG.info("No other task uploading ,send reboot msg");

                                            Message message = new Message();
                                            message.setMsgType(2);
                                            String auto = "";

                                            if (reboottype == 1) {

                                                message.setMsgType(3);
                                                auto = " or  utomatic reboot after 20 seconds";
                                            }
                                            message.setMsg("Firmware upload successful, please confirm reboot" + auto + ".");
                                            message.setStatus(0);
                                            message.setTaskId("-9999");

                                            messageServicel.createMsg(message);
                                            lastCompensateMessageTime = System.currentTimeMillis();
                                        } else {
                                            LOG.info("has some other task uploading ,skip msg");
                                        }


                                    }

                                }

                                //verify it if is done
                                checkIfDone(u, upgradeTaskDescs);

                            } else {
                                // a child is still uploading, the reload has to wait
                                realdoreboot = false;
                            }
                        } else {
                            // check if done
                            checkIfDone(u, upgradeTaskDescs);

                        }
                    }
                    if (realdoreboot) {
                        for (UpgradeTaskDetail d : waitfordoreloaddetail) {
                            switchInterface.delayreboot(d.getIp(), d.getUser(), d.getPsd(), 30);
                            d.setUpdateTime(System.currentTimeMillis());
                            d.setStatus(3);
                            switchUpgradeService.updateTaskDetail(d);
                            LOG.info("image upgrade  task {}   reload  {} ", d.getTaskId(), d.getSerial());
                        }
                        for (UpgradeTask u : waitfordoreloadtask) {
                            u.setStatus(3);
                            u.setUpdateTime(System.currentTimeMillis());
                            switchUpgradeService.updateTask(u);
                        }

                    }
                    if (System.currentTimeMillis() - lastCompensateMessageTime > Constants.MESSAGE_MISS_CHECK_LIMIT_TIME) {
                        if (runningUpgradeTask.size() > 0) {
                            //当前执行task可能被忽略了执行时间  导致丢失了要重启的消息
                            //补偿消息
                            reboottype = 2;

                            Map<Integer, List<UpgradeTask>> collect1 = runningUpgradeTask.stream().collect(Collectors.groupingBy(UpgradeTask::getStatus));
                            int waittoreloadnum = 0;
                            if (collect1.containsKey(2)) {
                                waittoreloadnum = collect1.get(2).size();
                                for (UpgradeTask upgradeTask : collect1.get(2)) {
                                    if (upgradeTask.getRebootType() == 1) {
                                        reboottype = 1;
                                    }
                                }
                            }
                            //如果全都要升级 那么消息都被丢失了 一起发一次 如果部分要升级 认为已经发送过那次了
                            if (waittoreloadnum == runningUpgradeTask.size()) {
                                // send msg
                                Message message = new Message();
                                message.setMsgType(2);
                                String auto = "";
                                if (reboottype == 1) {
                                    message.setMsgType(3);
                                    auto = " or  utomatic reboot after 20 seconds";
                                }
                                message.setMsg("Firmware upload successful, please confirm reboot" + auto + ".");
                                message.setStatus(0);
                                message.setTaskId("-9999");

                                messageServicel.createMsg(message);
                                lastCompensateMessageTime = System.currentTimeMillis();
                            }
                        }

                    }

                }

                scheuletask(hasrunningtask);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private boolean hasOtherUploadingtask() {
        List<UpgradeTask> uploadingUpgradeTask = switchUpgradeService.getUploadingUpgradeTask();
        //todo:we should alse  check detail status to fix dirty data
        if (uploadingUpgradeTask == null || uploadingUpgradeTask.size() == 0) {
            //no other task uploading
            return false;
        }
        return true;
    }

    private void checkIfDone(UpgradeTask u, List<UpgradeTaskDetail> upgradeTaskDescs) {
        // check if all child is done
        boolean needupdate = false;
        List<UpgradeTaskDetail> finish = upgradeTaskDescs.stream().filter(d -> d.getStatus() >= 8).collect(Collectors.toList());
        if (finish.size() == upgradeTaskDescs.size()) {
            // if exist one is cancel
            //cancel
            List<UpgradeTaskDetail> cancel = upgradeTaskDescs.stream().filter(d -> d.getStatus() == 8).collect(Collectors.toList());
            if (cancel.size() > 0) {
                u.setStatus(8);
                needupdate = true;
            } else {
                //fail
                List<UpgradeTaskDetail> fail = upgradeTaskDescs.stream().filter(d -> d.getStatus() == 9).collect(Collectors.toList());
                if (fail.size() == upgradeTaskDescs.size()) {
                    u.setStatus(9);
                    needupdate = true;
                } else {
                    //done
                    u.setStatus(10);
                    needupdate = true;
                }
            }
        }
        if (needupdate) {
            u.setUpdateTime(System.currentTimeMillis());
            switchUpgradeService.updateTask(u);
            LOG.info("image upgrade  task {}    updated status {} ", u.getId(), u.getStatus());

        }
    }

    private void scheuletask(boolean hasrunningtask) {
        // scheduled upgrades only start when no task is running
        if (!hasrunningtask) {
            UpgradeGroup upgradeGroup = needExecSchedule();
            try {
                if (upgradeGroup != null) {
                    try {
                        switchUpgradeService.createUpgradeTask(upgradeGroup.getSiteId(), 3, 1, upgradeGroup.getProduct(), upgradeGroup.getScheduleFirmware());
                    } catch (Exception e) {
                        LOG.error("scheduled upgrade task creation failed for group {}", upgradeGroup.getId(), e);
                    }
                    upgradeGroup.setSchedule(0L);
                    upgradeGroup.setScheduleFirmware(0);
                    db1.table("upgrade_group").setEntity(upgradeGroup).whereEq("id", upgradeGroup.getId()).update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private UpgradeGroup needExecSchedule() {
        try {
            UpgradeGroup u = db1.table("upgrade_group").whereNeq("schedule", 0).andNeq("schedule_firmware", 0).andEq("active", 1).andLt("schedule", System.currentTimeMillis()).orderBy("schedule").limit(1).selectItem("*", UpgradeGroup.class);
            if (u == null || u.getId() == null) {
                return null;
            } else {
                return u;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return null;
        }

    }
}
