/*
 * Reads the IGMP snooping querier state of every device in a site in parallel and flags the
 * entries that match the planned querier stored in the expecting_querier table. It also pushes
 * querier settings to switches. When a new planned querier is saved for a VLAN, it enables that
 * switch and disables competing ones. The two in-memory maps, keyed "siteId_vlanId", link the
 * planning methods to needLock: updatePlanQuerier writes them and needLock reads them to report a
 * temporary lock after each change.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SnoopQuerier;
import com.torvilor.avcontroller.dto.VlanSnoopQuerier;
import com.torvilor.avcontroller.dto.request.IgmpQuerierReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.ExpectingQuerier;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.QuerierService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.exceptions.ParamException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class QuerierServiceImpl implements QuerierService {
    /**
     * Shared database handle taken from Config; every query in this class targets the
     * expecting_querier table.
     */
    DbContext db1 = Config.db1;

    private static Logger LOG = LoggerFactory.getLogger(QuerierServiceImpl.class);
    /**
     * Epoch milliseconds of the last planned-querier change, keyed as siteId_vlanId (site 5 and
     * VLAN 100 give "5_100"). Entries are overwritten on each change and are never removed.
     */
    Map<String, Long> lastChangeQuerier = new ConcurrentHashMap<>();

    /**
     * Planned querier saved with that change under the same key; needLock returns it while the
     * lock holds. Both maps live only in memory, so a restart clears any lock.
     */
    Map<String, ExpectingQuerier> lastExpectingQuerier = new ConcurrentHashMap<>();


    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    /**
     * Cached pool, so every device task of a site can run at once: idle threads are reused and new
     * ones are created without an upper bound.
     */
    ExecutorService querierThreadPool = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("querier-%d").build());

    /**
     * Submits one SnoopQuerierFetchCall per device of the site and collects the replies. It then
     * reads the planned rows once and flattens each reply into per-VLAN entries. With no devices
     * it returns an empty list without touching the database.
     */
    @Override
    public List<VlanSnoopQuerier> fetchSiteQuerier(long siteId) {
        List<Device> list = deviceService.list(siteId);
        List<SnoopQuerier> snoopQueriers = new ArrayList<>();
        List<Future> futures = new ArrayList<> ();
        List<VlanSnoopQuerier> vlanSnoopQuerierList = new ArrayList<>();
        for (Device d : list) {
            SnoopQuerierFetchCall snoopResultFetchCall = new SnoopQuerierFetchCall(d,switchInterface);
            Future<?> submit = querierThreadPool.submit(snoopResultFetchCall);
            futures.add(submit);
            LOG.debug("QuerierServiceImpl fetchSiteQuerier futures {}", futures);
        }
        if (futures.size() > 0) {
            Iterator<Future> iterator = futures.iterator();
            while (iterator.hasNext()) {
                Future f = iterator.next();
                try {
                    // Each get waits up to 10 seconds from the moment it is called, and tasks run
                    // in parallel, so the worst case is 10 seconds per device. A timed-out task is
                    // not cancelled. Failed, timed-out and null results are simply left out.
                    SnoopQuerier o = (SnoopQuerier) (f.get(10L, TimeUnit.SECONDS));
                    if (o != null) {
                        snoopQueriers.add(o);
                    }
                } catch (InterruptedException e) {
                    LOG.debug("QuerierServiceImpl fetchSiteQuerier InterruptedException ", e);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    LOG.debug("QuerierServiceImpl fetchSiteQuerier ExecutionException ", e);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    LOG.debug("QuerierServiceImpl fetchSiteQuerier TimeoutException ", e);
                }
            }

            List<ExpectingQuerier> expectingQueriers = new ArrayList<>();
            try {
                // If this read fails, the list stays empty and no entry is flagged as expected.
                expectingQueriers = db1.table("expecting_querier").whereEq("site_id", siteId)
                        .selectList("*", ExpectingQuerier.class);
                LOG.debug("QuerierServiceImpl fetchSiteQuerier expectingQueriers details from db {}", expectingQueriers);

            } catch (SQLException throwables) {
                LOG.debug("QuerierServiceImpl fetchSiteQuerier SQLException ", throwables);
            }
            Iterator<SnoopQuerier> iterator2 = snoopQueriers.iterator();
            while (iterator2.hasNext()) {
                // One device reply becomes one entry per VLAN. An entry is flagged only when a
                // planned row has both its VLAN and its serial.
                List<VlanSnoopQuerier> queriers = iterator2.next().parseVlanSnoopuerier();
                for (VlanSnoopQuerier querier : queriers) {
                    if (isExpecting(expectingQueriers, querier.getVlanId(), querier.getSerial()))
                        querier.setExpectingQuerier(true);
                }
                vlanSnoopQuerierList.addAll(queriers);
                LOG.debug("QuerierServiceImpl fetchSiteQuerier vlanSnoopQuerierList details {}", vlanSnoopQuerierList);
            }
        }
        return vlanSnoopQuerierList;

    }

    /**
     * Linear scan that needs both the serial and the VLAN id to match. A null or empty list gives
     * false.
     */
    boolean isExpecting(List<ExpectingQuerier> expectingQueriers, int vlan, String serial) {
        LOG.debug("QuerierServiceImpl fetchSiteQuerier isExpecting details {},{},{}", expectingQueriers, vlan, serial);
        if (expectingQueriers == null || expectingQueriers.size() <= 0)
            return false;
        for (ExpectingQuerier e : expectingQueriers) {
            if (serial.equals(e.getSerial()) && vlan == e.getVlanid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts each request into a DeviceIgmpQuerier and sends it. Every request is attempted even
     * after an earlier one fails, so the returned Msg reflects only the last failure seen. An
     * empty list returns a default Msg.
     */
    @Override
    public Msg updateQuerier(List<IgmpQuerierReq> deviceIgmpQueriers) {
        LOG.debug("QuerierServiceImpl updateQuerier {}", deviceIgmpQueriers);
        Msg msg = new Msg();
        Iterator<IgmpQuerierReq> iterator = deviceIgmpQueriers.iterator();
        while (iterator.hasNext()) {
            IgmpQuerierReq req = iterator.next();
            DeviceIgmpQuerier diq = new DeviceIgmpQuerier();
            diq.setSerial(req.getSerial());
            diq.setIgmpQuerier(req.isElectionParticipate());
            diq.setVlanId(req.getVlanId());
            diq.setSnoopQuerierAddr(req.getSnoopQuerierAddr());
            try {
                Msg updated = switchInterface.updateIgmpQuerier(diq);
                // A non-zero response code marks a failure and is copied into the result; success
                // leaves the result unchanged.
                if (updated.getResp().getRespCode() != 0) {
                    msg.setResp(updated.getResp());
                }
            } catch (ParamException e) {
                LOG.debug("QuerierServiceImpl updateQuerier ParamException error ", e);
                e.printStackTrace();
                msg.setRespCode(ErrorCode.PARAM_ERROR);
            }
        }
        return msg;
    }

    /**
     * Saves the planned querier serial for a site's VLAN and applies it to the switches, but only
     * when the serial actually changes. A SQLException is logged and still returns an empty Msg.
     */
    @Override
    public Msg updatePlanQuerier(int vlanId, String serial, Long siteId) {
        LOG.info("updatePlanQuerier  {} {} {}", siteId, vlanId, serial);
        Msg msg = new Msg();
        try {
            // The lookup uses site and VLAN only, so at most one planned serial per VLAN is read.
            ExpectingQuerier expectingQuerier = db1.table("expecting_querier").whereEq("site_id", siteId)
                    .andEq("vlanid", vlanId).selectItem("*", ExpectingQuerier.class);
            LOG.info("updatePlanQuerier  1  ");
            LOG.debug("QuerierServiceImpl updatePlanQuerier expectingQuerier {}", ONode.stringify(expectingQuerier));
            // A missing row, or one whose serial is empty, is treated as absent, and a new row is
            // inserted.
            if (expectingQuerier == null || StringUtil.isEmpty(expectingQuerier.getSerial())) {
                LOG.info("updatePlanQuerier  4  ");
                expectingQuerier = new ExpectingQuerier();
                expectingQuerier.setSerial(serial);
                expectingQuerier.setSiteId(siteId);
                expectingQuerier.setVlanid(vlanId);
                db1.table("expecting_querier").setEntity(expectingQuerier).insert();
                // The lock starts before the switches are touched, so it applies even if pushing
                // the setting later fails.
                lastChangeQuerier.put(siteId + "_" + vlanId, System.currentTimeMillis());
                lastExpectingQuerier.put(siteId + "_" + vlanId, expectingQuerier);
                setPlanedQuerier(siteId, vlanId, serial);
            } else {
                LOG.info("updatePlanQuerier  2  ");
                // If the same serial is already planned, nothing is written, no lock starts and no
                // switch is changed.
                if (!expectingQuerier.getSerial().equals(serial)) {
                    LOG.info("updatePlanQuerier  3  ");
                    expectingQuerier.setSerial(serial);
                    db1.table("expecting_querier").whereEq("site_id", siteId)
                            .andEq("vlanid", vlanId).setEntity(expectingQuerier).update();
                    lastChangeQuerier.put(siteId + "_" + vlanId, System.currentTimeMillis());
                    lastExpectingQuerier.put(siteId + "_" + vlanId, expectingQuerier);
                    setPlanedQuerier(siteId, vlanId, serial);
                }
            }

        } catch (SQLException throwables) {
            LOG.error("updatePlanQuerier  error  ", throwables);
        }
        return msg;

    }

    /**
     * Polls the whole site again, enables the querier on the planned switch, and then disables
     * some other switches on the same VLAN.
     */
    private void setPlanedQuerier(Long siteId, int vlanId, String serial) {
        LOG.info("setPlanedQuerier  {} {} {}", siteId, vlanId, serial);
        List<VlanSnoopQuerier> queriers = fetchSiteQuerier(siteId);
        List<VlanSnoopQuerier> current = queriers.stream().filter(s -> (s.getVlanId() == vlanId && s.getSerial().equals(serial))).collect(Collectors.toList());
        // If the planned switch reports nothing for this VLAN, the saved row remains but no switch
        // is changed.
        if (current.size() == 0) {
            LOG.info("setPlanedQuerier   did not find {}  querier info,exit");
            return;
        }
        VlanSnoopQuerier currentSwitch = current.get(0);
        //set current Query to open
        DeviceIgmpQuerier cquerier = new DeviceIgmpQuerier();
        cquerier.setSnoopQuerierAddr(currentSwitch.getSnoopQuerierAddr());
        cquerier.setVlanId(vlanId);
        cquerier.setIgmpQuerier(true);
        cquerier.setSerial(currentSwitch.getSerial());
        try {
            // The planned switch is enabled first, using the querier address it reported. A
            // ParamException is ignored and the loop below still runs.
            switchInterface.updateIgmpQuerier(cquerier);

        } catch (ParamException e) {
        }


        LOG.info("setPlanedQuerier 1   {} {}", currentSwitch.getFinalQuerierIp(), currentSwitch);
        List<VlanSnoopQuerier> collect = queriers.stream().filter(s -> (s.getVlanId() == vlanId && !s.getSerial().equals(serial))).collect(Collectors.toList());
        LOG.info("setPlanedQuerier 2   {}", collect.size());
        if (collect == null || collect.size() <= 0) {
            LOG.info("setPlanedQuerier   did not find  other querier info,exit");
            return;
        }
        collect.forEach(c -> {
            LOG.info("setPlanedQuerier 3   {}    {}", c.getFinalQuerierIp(), c);
            // A switch is disabled only if its final querier IP value is positive and no greater
            // than the planned one. With the planned value at 20, peers at 15 or 20 are disabled,
            // while peers at 25 or 0 are left as they are.
            if (c.getFinalQuerierIp() > 0 && currentSwitch.getFinalQuerierIp() >= c.getFinalQuerierIp()) {
                DeviceIgmpQuerier querier = new DeviceIgmpQuerier();
                querier.setSnoopQuerierAddr(c.getSnoopQuerierAddr());
                querier.setVlanId(vlanId);
                querier.setIgmpQuerier(false);
                querier.setSerial(c.getSerial());
                try {
                    switchInterface.updateIgmpQuerier(querier);
                } catch (ParamException e) {
                }
            }

        });


    }

    /**
     * The lock window is measured in milliseconds. For example, a change made 2000 ms ago gives
     * timeleft = QUERIER_LOCA_TIME - 2000. Outside the window, or with no recorded change, "lock"
     * holds an empty map.
     */
    @Override
    public Msg needLock(Long siteId,int vlanId) {
        LOG.debug("QuerierServiceImpl needLock {}", siteId);
        Msg msg = new Msg();
        //lock while the last querier change is still within the lock time
        Long aLong = lastChangeQuerier.get(siteId + "_"+vlanId);
        Map m = new HashMap();
        if (aLong != null && System.currentTimeMillis() - aLong < Constants.QUERIER_LOCA_TIME) {
            m.put("lock", true);
            m.put("querier", lastExpectingQuerier.get(siteId + "_"+vlanId));
            m.put("timeleft", Constants.QUERIER_LOCA_TIME - (System.currentTimeMillis() - aLong));
        }
        msg.put("lock", m);
        LOG.debug("QuerierServiceImpl needLock map msg {}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Deletes only a row that matches the site, serial and VLAN together, so a serial that differs
     * from the stored one deletes nothing. The lock maps are left as they are, and an empty Msg is
     * returned even on SQL failure.
     */
    @Override
    public Msg deletePlanQuerier(int vlanId, String serial, Long siteId) {
        LOG.debug("QuerierServiceImpl deletePlanQuerier {},{},{}", vlanId, serial, siteId);
        Msg msg = new Msg();
        try {
            //expected querier for that vlan is deleted
            db1.table("expecting_querier").whereEq("site_id", siteId).andEq("serial", serial)
                    .andEq("vlanid", vlanId).delete();
        } catch (SQLException throwables) {
            LOG.debug("QuerierServiceImpl deletePlanQuerier SQLException ", throwables);
            throwables.printStackTrace();
        }
        return msg;
    }


}
