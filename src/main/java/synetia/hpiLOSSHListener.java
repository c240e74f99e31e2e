/*
 * Drives one SSH session to an iLO management controller as a chain of asynchronous callbacks:
 * start opens the connection, and each reply to onResponse moves the phase field on to send the
 * next CLI command or to disconnect. It serves three requests: reading system info (generation,
 * power regulator mode and SSL port), setting the power regulator, and reading event log records.
 * An error or exception raised before the disconnect is stored in exp, and the disconnect callback
 * reports the outcome to the caller's handler or to the node held in the context. Phase, parsed
 * values and exp are shared across callbacks, so each instance serves one session, and start must
 * run first because it sets the initial phase.
 */
package synetia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SelData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class hpiLOSSHListener implements SSH2ResponseListener {
    private HPiLOCommand iLOcommand;
    private String username;
    private String password;
    private String address;
    /**
     * Context given at construction; the disconnect phase passes it to OnGetSysInfo and
     * OnSetPowerRegulator, while onResponse reads its handler from the context carried by each
     * transmit ctx.
     */
    hpiLOSSHCallbackCtx context;
    /**
     * Step of the command chain, set before each asynchronous call so the next onResponse knows
     * which reply it is handling.
     */
    private SSHCommandPhase phase;
    /**
     * First error or exception seen; once set, the session moves to DISCONNECT and the disconnect
     * callback reports it.
     */
    private Throwable exp;
    /**
     * Generation supplied by the caller (UNKNOW with the first constructor); it picks the command
     * path for setting the regulator and how SEL descriptions are cut, while the system info steps
     * use getVersion instead.
     */
    private HPiLOVersion iLOVersion;
    /**
     * Target mode for SET_POWERREGULATOR; it stays null unless the third constructor is used.
     */
    PowerRegulator toSetPowerRegulator;

    /**
     * Generation detected from the "show map1" reply; it stays null when the reply names no known
     * generation, and the system info report then counts as failed.
     */
    private HPiLOVersion getVersion = null;
    /**
     * Mode read in CMD_EXECUTE2; null means that step never ran.
     */
    private PowerRegulator getPowerRegulator = null;
    /**
     * Becomes true only when the set reply contains "status=0".
     */
    private Boolean setPowerRegulator = false;
    /**
     * Default 443, replaced by the port read in CMD_EXECUTE3.
     */
    private int sslPort = 443;

    /**
     * Line terminator used to cut single values out of the CLI replies.
     */
    public static final String NEWLINE = "\r\n";
    /**
     * "Blade" or "Server" once the system info reply is parsed; while null, the node's deviceType
     * is left unchanged.
     */
    private String deviceType = null;

    hpiLOSSHCommand sshCommand = null;

    /**
     * Upper bound on SEL records returned; -1 means no limit.
     */
    int maxSELNumber = -1;

    /**
     * Leaves the generation UNKNOW; the hpiLOSSHCommand built from the firmware version supplies
     * the port and timeout that start uses.
     */
    public hpiLOSSHListener(String nodeFirmwareVer,String address, String username, String password, HPiLOCommand command, hpiLOSSHCallbackCtx context) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.iLOcommand = command;
        this.context = context;
        iLOVersion = HPiLOVersion.UNKNOW;
        sshCommand = new hpiLOSSHCommand(nodeFirmwareVer);
    }

    /**
     * Takes a known generation and a SEL record limit, used when reading the event log.
     */
    public hpiLOSSHListener(String nodeFirmwareVer,String address, String username, String password, HPiLOVersion version,
            HPiLOCommand command, int maxNumber, hpiLOSSHCallbackCtx context) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.iLOcommand = command;
        this.context = context;
        this.iLOVersion = version;
        this.maxSELNumber = maxNumber;
        sshCommand = new hpiLOSSHCommand(nodeFirmwareVer);
    }

    /**
     * Takes a known generation and the regulator mode to apply.
     */
    public hpiLOSSHListener(String nodeFirmware,String address, String username, String password, HPiLOVersion version,
            HPiLOCommand command, PowerRegulator powerregulator, hpiLOSSHCallbackCtx context) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.iLOcommand = command;
        this.context = context;
        this.iLOVersion = version;
        this.toSetPowerRegulator = powerregulator;
        sshCommand = new hpiLOSSHCommand(nodeFirmware);
    }

    public void start() {
        phase = SSHCommandPhase.CONNECT;
        try {
            // The timeout from the command object is multiplied by 1000 before being set as the
            // session timeout, so a value of 30 becomes 30000.
            sshCommand.setSessionTimeout(sshCommand.getTimeout() * 1000);
            sshCommand.asynConnect(address, Integer.parseInt(sshCommand.getPort()), this.username, this.password, this, context);
        }catch(Exception e){
            // A failure to parse the port or to begin the connection goes straight to the caller's
            // handler as a communication exception.
            context.callerCallback.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }

    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        // This local context from the transmit ctx shadows the field of the same name.
        final hpiLOSSHCallbackCtx context = (hpiLOSSHCallbackCtx)ctx.userObj;
        final NodeCommEventHandler nech = context.callerCallback;

        try {
            // On the first error the session records it and disconnects; an error arriving while
            // already disconnecting is the one that reports, preferring the stored exp, passing a
            // PluginOperationFailedException through unchanged and wrapping anything else as a
            // communication exception.
            if (ctx.error != null) {
                if (phase != SSHCommandPhase.DISCONNECT) {
                    exp = ctx.error;
                    phase = SSHCommandPhase.DISCONNECT;
                    sshCommand.asynDisconnect(this, context);
                    return;
                }
                if (nech != null) {
                    if (exp != null) {
                        if (exp instanceof PluginOperationFailedException) {
                            nech.handleEvent(null, exp);
                            return;
                        }
                        nech.handleEvent(null, new PluginCommunicationException(exp.getMessage()));
                        return;
                    }
                    nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
                else
                {
                    // With no handler the failure can only be logged.
                    if (exp != null) {
                        PluginLogger.error(exp.getMessage());
                        return;
                    }
                    PluginLogger.error(ctx.error.getMessage());
                    return;
                }
            } 
            switch (phase) {
                case CONNECT: {
                    //execute ILO command
                    phase = SSHCommandPhase.CMD_EXECUTE;
                    if(iLOcommand == HPiLOCommand.GET_SYSINFO) {
                        sshCommand.executeCommand("show map1", this, context);
                    } else if (iLOcommand == HPiLOCommand.SET_POWERREGULATOR) {
                        // iLO 2 sets the mode on /system1, while iLO 3 and 4 use
                        // /system1/oemhp_power1; a target mode other than the three listed sends
                        // no command and disconnects with setPowerRegulator still false, so the
                        // set is reported as failed.
                        switch (iLOVersion) {
                            case HPiLO2:
                                if (toSetPowerRegulator == PowerRegulator.HP_STATIC_LOW_POWER)
                                    sshCommand.executeCommand("set /system1 oemhp_powerreg=min", this, context);
                                else if (toSetPowerRegulator == PowerRegulator.HP_DYNAMIC_POWERSAVING)
                                    sshCommand.executeCommand("set /system1 oemhp_powerreg=dynamic", this, context);
                                else if (toSetPowerRegulator == PowerRegulator.HP_STATIC_HIGH_PERFORMANCE)
                                    sshCommand.executeCommand("set /system1 oemhp_powerreg=max", this, context);
                                else {
                                    phase = SSHCommandPhase.DISCONNECT;
                                    sshCommand.asynDisconnect(this, context);
                                }
                                break;
                            case HPiLO3:
                            case HPiLO4:
                                if (toSetPowerRegulator == PowerRegulator.HP_STATIC_LOW_POWER)
                                    sshCommand.executeCommand("set /system1/oemhp_power1 oemhp_powerreg=min",
                                            this, context);
                                else if (toSetPowerRegulator == PowerRegulator.HP_DYNAMIC_POWERSAVING)
                                    sshCommand.executeCommand("set /system1/oemhp_power1 oemhp_powerreg=dynamic",
                                            this, context);
                                else if (toSetPowerRegulator == PowerRegulator.HP_STATIC_HIGH_PERFORMANCE)
                                    sshCommand.executeCommand("set /system1/oemhp_power1 oemhp_powerreg=max",
                                            this, context);
                                else {
                                    phase = SSHCommandPhase.DISCONNECT;
                                    sshCommand.asynDisconnect(this, context);
                                }
                                break;
                            default:
                                // No command for this generation: the disconnect reports the set
                                // as failed.
                                phase = SSHCommandPhase.DISCONNECT;
                                sshCommand.asynDisconnect(this, context);
                                break;
                        }
                    } else if (iLOcommand == HPiLOCommand.GET_SEL) {
                        // The whole log is fetched in one command and parsed when the reply
                        // arrives.
                        phase = SSHCommandPhase.CMD_EXECUTE4;
                        sshCommand.executeCommand("show -a /map1/log1", this, context);
                    }
                    
                    break;
                }
                case CMD_EXECUTE: {
                    if(iLOcommand == HPiLOCommand.GET_SYSINFO) {
                        // The generation comes from a substring match, so a reply containing
                        // "name=iLO 4" gives HPiLO4; a reply with none of the four disconnects
                        // with getVersion null, which the disconnect step reports as UNKNOW with
                        // port -1.
                        if (response.contains("name=iLO 2")) {
                            getVersion = HPiLOVersion.HPiLO2;
                        } else if (response.contains("name=iLO 3")) {
                            getVersion = HPiLOVersion.HPiLO3;
                        } else if (response.contains("name=iLO 4")) {
                            getVersion = HPiLOVersion.HPiLO4;
                        } else if(response.contains("name=iLO 5")) {
                            getVersion = HPiLOVersion.HPiLO5;
                        }
                        else{
                            PluginLogger.error("SSH get iLO info: " + response);
                            phase = SSHCommandPhase.DISCONNECT;
                            sshCommand.asynDisconnect(this, context);
                            return;
                        }
                        // Any occurrence of "blade" anywhere in the reply marks the device as
                        // Blade.
                        if (response.contains("blade")) {
                            deviceType = "Blade";
                        } else {
                            deviceType = "Server";
                        }
                        phase = SSHCommandPhase.CMD_EXECUTE2;
                        // iLO 2 shows the power regulator under system1, while later generations
                        // show it under system1/oemhp_power1.
                        switch (getVersion) {
                            case HPiLO2:
                                sshCommand.executeCommand("show system1", this, context);
                                break;
                            case HPiLO3:
                            case HPiLO4:
                            case HPiLO5:
                                sshCommand.executeCommand("show system1/oemhp_power1", this, context);
                                break;
                            default:
                                break;
                        }
                    } else if (iLOcommand == HPiLOCommand.SET_POWERREGULATOR) {
                        switch (iLOVersion) {
                            case HPiLO2:
                            case HPiLO3:
                            case HPiLO4:
                                // A reply without "status=0" leaves the flag false, and the
                                // disconnect step reports failure.
                                if (response.contains("status=0"))
                                    setPowerRegulator = true;
                                else
                                    setPowerRegulator = false;
                                break;
                            default:
                                break;
                        }
                        phase = SSHCommandPhase.DISCONNECT;
                        sshCommand.asynDisconnect(this, context);
                    }
                    break;
                }
                case CMD_EXECUTE2: {
                    // The iLO 5 mode is not parsed and is reported as UNKNOW, which also keeps the
                    // POWER_SAVING capability off in OnGetSysInfo.
                    switch (getVersion) {
                        case HPiLO5:
                            getPowerRegulator = PowerRegulator.UNKNOW;
                            break;
                        case HPiLO2:
                        case HPiLO3:
                        case HPiLO4:
                            if (response.contains("oemhp_powerreg=dynamic"))
                                getPowerRegulator = PowerRegulator.HP_DYNAMIC_POWERSAVING;
                            else if (response.contains("oemhp_powerreg=min"))
                                getPowerRegulator = PowerRegulator.HP_STATIC_LOW_POWER;
                            else if (response.contains("oemhp_powerreg=max"))
                                getPowerRegulator = PowerRegulator.HP_STATIC_HIGH_PERFORMANCE;
                            else if (response.contains("oemhp_powerreg=os"))
                                getPowerRegulator = PowerRegulator.OS_CONTROL;
                            else
                                getPowerRegulator = PowerRegulator.UNKNOW;
                            break;
                        default:
                            break;
                    }

                    phase = SSHCommandPhase.CMD_EXECUTE3;
                    // The SSL port is queried for every generation after the power mode.
                    sshCommand.executeCommand("show /map1/config1/ oemhp_sslport", this, context);
                    break;
                }
                case CMD_EXECUTE3: {
                    String result = "";
                    // iLO 5 spells the key oemHPE_sslport; for a reply line "oemhp_sslport=443"
                    // followed by a line break, the result is "443".
                    switch (getVersion) {
                    case HPiLO2:
                    case HPiLO3:
                    case HPiLO4:
                        result = getSimpleStringResultEndbyNewLine(response, "oemhp_sslport=");
                        break;
                    case HPiLO5:
                        result = getSimpleStringResultEndbyNewLine(response, "oemHPE_sslport=");
                        break;
                    default:
                        break;
                    }
                    
                    // An empty result keeps the default of 443. A non-numeric value throws
                    // NumberFormatException, which the outer catch records before disconnecting.
                    if (result.isEmpty() == false ) 
                        sslPort = new Integer(result);

                    phase = SSHCommandPhase.DISCONNECT;
                    sshCommand.asynDisconnect(this, context);
                    break;
                } 
                case CMD_EXECUTE4:
                {
                    // When the limit is 0, a null result is not an error, and the handler receives
                    // null data with a null exception.
                    SelData [] data = this.getSELData(response);
                    PluginOperationFailedException e = null;
                    if (data == null && maxSELNumber != 0) {
                        e = new PluginOperationFailedException("can not get SEL data, unknow error.");
                        
                    }
                    // The SEL result is delivered here before disconnecting, so the DISCONNECT
                    // branch for GET_SEL reports only a stored error.
                    nech.handleEvent(data, e);
                    phase = SSHCommandPhase.DISCONNECT;
                    sshCommand.asynDisconnect(this, context);
                    break;
                }
                case DISCONNECT:
                    if(iLOcommand == HPiLOCommand.GET_SYSINFO)
                    {
                        // Success needs no error and both the version and the mode parsed;
                        // otherwise the values are still passed on with port -1, so the node keeps
                        // its previous port.
                        if (exp == null && (getVersion != null) && (getPowerRegulator != null))
                            OnGetSysInfo(getVersion, getPowerRegulator, sslPort, this.context);
                        else {
                            if (exp != null)
                                PluginLogger.warn(String.format("[%s]SSH connect with error: %s", address, exp.getMessage()));
                            else
                                PluginLogger.warn(String.format("[%s]SSH could not get valid info", address));
                            OnGetSysInfo(getVersion, getPowerRegulator, -1, this.context);
                        }
                    }
                    else if(iLOcommand == HPiLOCommand.SET_POWERREGULATOR) {
                        // Without an error, OnSetPowerRegulator decides success from the status
                        // flag parsed from the set reply.
                        if(exp != null) {
                            if(nech != null)
                                nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
                            else
                                PluginLogger.error(exp.getMessage());
                        }
                        else
                            OnSetPowerRegulator(setPowerRegulator, toSetPowerRegulator, this.context);
                    }
                    else if(iLOcommand == HPiLOCommand.GET_SEL)
                    {
                        if (exp != null) {
                            if(nech != null)
                                nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
                            else
                                PluginLogger.error(exp.getMessage());
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Like a transport error, a failure before the disconnect is recorded in exp and
            // reported when the disconnect callback arrives.
            if (phase != SSHCommandPhase.DISCONNECT) {
                // The same deferral as for transport errors: the exception is kept and the
                // disconnect callback reports it.
                exp = e;
                phase = SSHCommandPhase.DISCONNECT;
                sshCommand.asynDisconnect(this, context);
                return;
            }
            // An exception thrown while handling the disconnect is reported at once, since no
            // further callback is expected.
            if(nech != null)
                nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
            else
                PluginLogger.error(e.getMessage());
        }
    }

    /**
     * Casts the caller's handler to hpiLOConnectEventHandler, marks it not connected and forwards
     * the exception wrapped as an operation failure; any other handler type throws
     * ClassCastException.
     */
    private void OnError(Exception e, hpiLOSSHCallbackCtx context) {
        if(context!=null)
        {
            hpiLOConnectEventHandler hpConnect = (hpiLOConnectEventHandler)context.callerCallback;
            hpConnect.isConnected = false;
            hpConnect.onRecvException(new PluginOperationFailedException(e.getMessage()));
        }
    }
    
    /**
     * Copies the results onto the node, putting UNKNOW in place of null and keeping the node's
     * port when sslPort is -1. POWER_SAVING is added only for a mode other than UNKNOW and
     * OS_CONTROL, that is one of the three settable modes. The user callback is then scheduled
     * with true in every case, including when the values could not be read.
     */
    private void OnGetSysInfo( HPiLOVersion version, PowerRegulator powerregulator, int sslPort, hpiLOSSHCallbackCtx context) {
        if(context!=null)
        {
            syneTiaImpl hpNode = (syneTiaImpl)context.node;

            hpNode.iloVersion = (version!=null)?version:HPiLOVersion.UNKNOW;
            hpNode.powerMode = (powerregulator!=null)?powerregulator:PowerRegulator.UNKNOW;
            if (sslPort != -1)
                hpNode.sslPort = sslPort;

            if (deviceType != null) {
                hpNode.deviceType = deviceType;
            }
            
            if ((hpNode.powerMode != PowerRegulator.UNKNOW) && (hpNode.powerMode != PowerRegulator.OS_CONTROL)) {
                NodeCapabilities caps = hpNode.getCapabilities();
                caps.addCapability(NodeCapabilityType.POWER_SAVING);
                hpNode.setCapabilities(caps);
            }
            
            hpiLOConnectEventHandler hpConnect = (hpiLOConnectEventHandler)context.callerCallback;
            hpConnect.scheduleUserCallback(hpConnect.userCallback, true, null);
        }
        else
            PluginLogger.error("After get system info:user context is null!");
    }
    
    /**
     * On success, records the new mode on the node and calls the handler with no exception;
     * otherwise it reports a failure exception.
     */
    private void OnSetPowerRegulator(Boolean bSetRegulator, PowerRegulator powerRegulator, hpiLOSSHCallbackCtx context)
    {
        if(context!=null)
        {
            if(bSetRegulator) {
                syneTiaImpl hpNode = (syneTiaImpl)context.node;
                hpNode.powerMode = powerRegulator;
                context.callerCallback.handleEvent(null, null);
            }
            else {
                context.callerCallback.handleEvent(null, new PluginOperationFailedException(
                        "Failed to set power efficient policy to hpiLO node"));
            }
        }
        else
            PluginLogger.error("After setting power regulator:user context is null!");
    }
    
    /**
     * Returns the trimmed text after the first occurrence of compare, up to the next line break.
     * Leading whitespace, line breaks included, is trimmed before searching, so a value with no
     * line break after it yields an empty string. Example: " x\r\noemhp_sslport= 443\r\nend" gives
     * the remainder " 443\r\nend", trimmed to "443\r\nend", and the break at index 3 yields "443".
     */
    public String getSimpleStringResultEndbyNewLine(String base, String compare) {
        String result = "";
        if (base.contains(compare)) {
            int index = base.indexOf(compare) + compare.length();
            String temp = base.substring(index);
            //remove surrounding whitespace of the value part
            temp = temp.trim();
            
            index = temp.indexOf(NEWLINE);
            if (index > 0)
                result = temp.substring(0, index);
        }
        
        return result.trim();
    }
    
    /**
     * Works like getSimpleStringResultEndbyNewLine but stops at the end marker; when the marker is
     * absent or sits at position 0, the whole trimmed remainder is returned.
     */
    public String getSimpleStringResultEndbyString(String base, String compare, String end) {
        String result = "";
        if (base.contains(compare)) {
            int index = base.indexOf(compare) + compare.length();
            String temp = base.substring(index);
            //remove surrounding whitespace of the value part
            temp = temp.trim();
            
            index = temp.indexOf(end);
            if (index > 0)
                result = temp.substring(0, index);
            else
                result = temp.trim();
        }
        
        return result.trim();
    }

    /**
     * Splits the log reply on the word "record" and turns each piece holding both severity= and
     * description= into a SelData. A number field that is not an integer throws
     * NumberFormatException into the caller's catch, which fails the whole request, while a bad
     * date or time is only logged and leaves that record's time unset.
     */
    private SelData[] getSELData(String response) {
        String [] records = response.split("record");
        // Sized to the number of pieces, which is an upper bound on the records kept.
        SelData [] tmpData = new SelData[records.length];
        int nCount = 0;
        // Date and time are joined with a space and must match month/day/year hour:minute.
        String datePattern = "MM/dd/yyyy HH:mm";
        for (int i = 0; i < records.length; i++) {
            if (records[i].contains("severity=") && records[i].contains("description="))
            {
                // maxSELNumber of -1 means no limit. The check runs before a record is stored, so
                // the count never exceeds the limit, and a limit of 0 stores none.
                if (maxSELNumber != -1 && nCount >= maxSELNumber)
                    break;
                SelData data = new SelData();
                // For iLO 2 the description runs up to the "Verbs" marker; other generations stop
                // at the line break.
                if (iLOVersion == HPiLOVersion.HPiLO2)
                    data.description = getSimpleStringResultEndbyString(records[i], "description=", "Verbs");
                else
                    data.description = getSimpleStringResultEndbyNewLine(records[i], "description=");
                data.recordNumber = Integer.parseInt(getSimpleStringResultEndbyNewLine(records[i], "number="));
                data.severity = getSimpleStringResultEndbyNewLine(records[i], "severity=");

                String date = getSimpleStringResultEndbyNewLine(records[i], "date=");
                String time = getSimpleStringResultEndbyNewLine(records[i], "time=");
                try {
                    data.time = new SimpleDateFormat(datePattern).parse(date + " " + time);
                } catch (ParseException e) {
                    PluginLogger.error("Parse SELData time error, time =" + date + " " + time);
                }
                tmpData[nCount++] = data;
             }
        }
        
        // Returns null rather than an empty array, which CMD_EXECUTE4 treats as an error unless
        // the limit is 0.
        if (nCount == 0)
            return null;

        // Copies only the filled slots, so the result has exactly nCount entries.
        SelData[] selData = new SelData[nCount];
        for (int i = 0; i < nCount; i ++) 
            selData[i] = tmpData[i];
        
        return selData;
    }
}
