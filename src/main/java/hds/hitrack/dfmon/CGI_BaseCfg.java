package hds.hitrack.dfmon;

import java.util.Enumeration;

//-----------------------------------------------------------------------------

final class CGI_BaseCfg extends Cgi {

   private static final int TIMEOUT_MS = 4000;
   
//---------------------

   private boolean ready, changed, configFailed;
   private int     detailIndex, agentIndex;
   private CallHomeAgent agent;
   private String  itemKey, paramValue, currentValue, fileParam, altValue;
   private String  agentSelect, submitAction, newAgentType;
   private Enumeration itemEnum;
   private ConfigBase configItem;
   private int count = 0;
   
//--------------------------------------------------------------------------

   CGI_BaseCfg(HTTPService s) {
      super(s);
      ready = true;
      changed = false;
      configFailed = false;
      count = 0;
   }

//--------------------------------------------------------------------------

   boolean checkBasic() {

   // search through all base configuration items 
   // looking for a parameter which may have been modified
       itemEnum = Config.getItemEnumerator();
       while (Config.checkForEnd(itemEnum)) {
          configItem = Config.getNextItem(itemEnum);
        
       // handle only BASE configuration items
          if ((configItem.getFlags() &
                0x100) != 0) continue;
          
          // The "cfg_" prefix is four characters long, and the "file_" lookup below strips it with
          // substring(4), so changing the prefix means changing both.
          itemKey = new String("cfg_"+configItem.getName());
          paramValue = pget(itemKey);
          if (paramValue == null) continue;
          
          if (Config.debug(4)) {
             LogEntry.add(4401,
               "Checking Config Item "+itemKey+": "+paramValue);
          }

       // check for "Use disk (hard disk data)" option, eg: file_
          fileParam = pget("file_"+itemKey.substring(4));
       
          // The presence of a "file_" parameter decides which value the posted one is compared
          // with: the config file copy, not the running one.
          if (fileParam == null) {
          // still use current data
             currentValue = configItem.getNowValue();
          } else {
          // use values on configuration file
             currentValue = configItem.getFileValue();           
          }
       
       // Does the parameter value represent a change  ??
          if (currentValue.equals(paramValue) || 
                ((paramValue.length() < 1) &&
                 (currentValue.equals(configItem.getDefaultValue())))) {
           // NO change - do nothing                        
          } else {
           // PARAMETER VALUE HAS CHANGED
             if (paramValue.trim().equals("")) {
           // user has set an empty value
              configItem.setDefault();
              
             } else if (fileParam != null) {  
           // user wants to update the hard disk copy of this value
              
              configItem.setFileData(paramValue);
              
              
           } else {   
           // update both now value + config file value
              configItem.setNowData(paramValue);

           }
           // Set on any detected change; process() then writes the config file instead of rolling
           // back the check id.
           changed = true;
        }
     }
     return true;
   }

//--------------------------------------------------------------------------

   private void handleAgentConfig() {
   
   // find out which agent the JSP is edititing currently
      agentSelect = pget("CHA-SELECT");
      paramValue = pget("CHAINDEX");

      detailIndex = CallHomeAgent.getDetailIndex(agentSelect);
      agent = CallHomeAgent.getAgent(detailIndex);
     
      if (agent != null) {
         DtaConfigReturn dcr = agent.checkConfig(parent);
         // Taken straight from the agent's own check; the create and re-order steps below can only
         // raise it to true afterwards.
         changed = dcr.hasChanged;
         if (!dcr.successful) {
            parent.responseForm(dcr.failurePage);
            // Blocks the normal page response in process(), because the failure page has already
            // been sent.
            configFailed = true;
         }
      }

      try {
         // A missing CHAINDEX makes parseInt throw NumberFormatException as well, so both cases
         // fall back to 1.
         agentIndex = Integer.parseInt(paramValue);
      } catch (NumberFormatException nfe) {
       // bad or missing parameter, assume first agent
         agentIndex = 1;
      }
   
   // Handle Create Request
   
      submitAction = pget("submit");
      newAgentType = pget("chaNewType");

      if ("create".equalsIgnoreCase(submitAction)) {
         changed = true;
         if (newAgentType.equalsIgnoreCase("ftp")) {
            CallHomeAgent.addAgent(new FTPclient());
         } else if (newAgentType.equalsIgnoreCase("smtp")) {
            CallHomeAgent.addAgent(new SMTPclient());
         } else if (newAgentType.equalsIgnoreCase("dialup")) {
            CallHomeAgent.addAgent(new DialHome());
         } else if (newAgentType.equalsIgnoreCase("http")) {
            CallHomeAgent.addAgent(new HttpsClient());
         }

      // new entry always created at end of list
         agentIndex = CallHomeAgent.agents.size();
      }
      
   // Handle Re-Order request
   
      paramValue = pget("chareorder");
       if (paramValue != null) {
         LogEntry.add(4102,
            "Performing Re-Order for index "+paramValue);
         agent = CallHomeAgent.getAgent(
            Integer.parseInt(paramValue));          
         if (agent != null) {
            // Re-ordering moves the chosen agent to the front of the list; the others keep their
            // relative order.
            CallHomeAgent.agents.removeElement(agent);
            CallHomeAgent.agents.insertElementAt(agent,0);
            changed = true;
         }
      }
      
   // now extract information of current destination, and set as JavaScript parameter
      agent = CallHomeAgent.getAgent(agentIndex);
      if (agent != null) {
         // Spaces are removed from the destination so that the single space separates the two
         // fields, eg: "2 host".
         parent.setResponseText(1,
           String.valueOf(agentIndex)+
          ' '+Util.noSpaces(agent.getDestination()));
      }

      return;
   }
   
//--------------------------------------------------------------------------

   protected String getCommand() {
      return "Configuration";
   }
   
//--------------------------------------------------------------------------

   void process() {
   
      String checkValue = pget("cfg_CheckValue");
      String pageName = pget("pageName");
      
   // stop unless the user has the required rights
      if (!checkUserRights(256)) return;
      
   // Invalid check-id (must have been double clicked from list)
      if (!Config.check_checkId(checkValue)) {
          // Returns before any item is checked, so nothing is written and the check id is left as
          // it is.
          parent.responseForm("configCheck");
          return;
      }
      
      if ("baseCfg".equals(pageName)) {
         checkBasic();
      } else if ("configDta".equals(pageName)) {
         handleAgentConfig();
      } else if ("localTcp".equals(pageName)) {
         checkBasic();
      } else {
         LogEntry.add(4604, "BAD PAGENAME! = "+pageName);
         // An unknown page leaves changed false, so the check id is rolled back and the error form
         // is shown.
         pageName = "formError";
      }
      
      // The file is written only when at least one value changed.
      if (changed) {
      // update configuration file
         Config.writeFile();
      } else {
      // roll-back the change-id
         Config.restoreCheckId();
      }
      
      if (pageName.equals("configPasswords")) {
         if (changed) {       
            parent.responseForm("passwordChangeOK");
         }
      return;
      }
      
      if (!configFailed) parent.responseForm(pageName);

      return;
  }

//-----------------------------------------------------------------------------
}
