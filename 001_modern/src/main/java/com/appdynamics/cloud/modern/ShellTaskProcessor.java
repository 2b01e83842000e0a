/*
 * Runs the shell-phase setup tasks named in the setup configuration, choosing a handler by each
 * task's type: run a script, fill a template file from placeholder tags, expand a disk volume, or
 * download and launch agents. The name-based processShellTask picks matching tasks and hands each
 * to the task-based overload. It then records the completion through SetupStepsStateHelper, or
 * logs an error and ends the process. The task-based overload reads the task's input tags and
 * resolves placeholders from the controller configuration, connection results, vault or local
 * files. It writes resolved values back onto the Tag objects and adds outputs such as cluster
 * agent names to shellResults.
 */
package com.appdynamics.cloud.modern;

import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.Tag;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.shell.ShellHelper;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;
import com.appdynamics.cloud.modern.utils.SetupStepsStateHelper;
import com.appdynamics.cloud.modern.utils.StringUtils;
import com.appdynamics.cloud.modern.vault.IntersightConfig;
import com.appdynamics.cloud.modern.vault.WorkshopVault;
import com.google.gson.Gson;

import java.util.List;

/**
 * Holds only static helpers; implementing ApplicationConstants lets its constants be used here
 * without qualification.
 */
public class ShellTaskProcessor implements ApplicationConstants
{
   private static final long serialVersionUID = -7625256429778278098L;

   /**
    * For each tag whose key is one of seven controller placeholders, stores the matching
    * controller value as the tag's result; tags with any other key are left as they are so later
    * steps can fill them.
    */
   protected static void setControllerInputTagsForExternalFile(
      List<Tag> inputTags,
      IControllerConfiguration controllerConf,
      ControllerTaskResults connResults
   ) throws Throwable
   {
      for (Tag tag : inputTags)
      {
         switch(tag.getTagKey())
         {
            case "@[ADWRKSHP_CONTROLLER_URL_FULL]":
               ADWorkshopUtils.setInputTagValueResult(tag,controllerConf.getControllerUrlFull());
               break;
            case "@[ADWRKSHP_CONTROLLER_HOST]":
               ADWorkshopUtils.setInputTagValueResult(tag,controllerConf.getControllerHostName());
               break;
            case "@[ADWRKSHP_CONTROLLER_ACCT_NAME]":
               ADWorkshopUtils.setInputTagValueResult(tag,controllerConf.getControllerAccount());
               break;
            case "@[ADWRKSHP_CONTROLLER_GLOBAL_ACCT_NAME]":
               ADWorkshopUtils.setInputTagValueResult(tag,controllerConf.getControllerGlobalAccount());
               break;
            case "@[ADWRKSHP_CONTROLLER_PORT]":
               // Port and SSL flag are turned into text by concatenation with an empty string, so
               // a port of 8090 is stored as "8090" and the flag as "true" or "false".
               ADWorkshopUtils.setInputTagValueResult(tag,"" + controllerConf.getControllerPort());
               break;
            case "@[ADWRKSHP_CONTROLLER_SSL_ENABLED]":
               ADWorkshopUtils.setInputTagValueResult(tag,"" + controllerConf.getControllerSslEnabled());
               break;
            case "@[ADWRKSHP_ACCT_ACCESS_KEY]":
               // The access key needs both the controller configuration and the connection
               // results.
               ADWorkshopUtils.setInputTagValueResult(tag,WorkshopUtilsHelper.getAccessKey(controllerConf, connResults));
               break;
         }
      }
   }


   /**
    * Returns without doing anything when there are no shell tasks. A task runs only if its name
    * matches exactly and shouldExecute accepts the last completed setup step. Several tasks
    * sharing one name each run in list order.
    */
   protected static void processShellTask(WorkshopVault vault, SetupConfig setupConfig, String taskName, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults, boolean createTeardownFile) throws Throwable
   {
      boolean success = false;
      List<Task> tasks = setupConfig.getShellTasks();
      if ((tasks == null) || (tasks.isEmpty())) return;
      for (Task task : tasks)
      {
         if ((task.getTaskName().equals(taskName)) && (task.shouldExecute(ADWorkshopUtils.LAST_SETUP_STEP_COMPLETED)))
         {
            success = processShellTask(vault, setupConfig, task, controllerConf, connResults, cloudResults, shellResults);
            if (success)
            {
               // Completion is saved only after a successful run, and createTeardownFile is passed
               // through to that save.
               SetupStepsStateHelper.saveSuccessfulTaskCompletion(task, setupConfig, connResults, cloudResults, shellResults, createTeardownFile);
            }
            else
            {
               ADWorkshopUtils.logr.error(ADWorkshopUtils.BEGIN_TASK_ERROR_MSG +  task.getTaskName() + ADWorkshopUtils.END_TASK_ERROR_MSG);
               // Ends the whole JVM with status 1, so no later task runs and the caller never
               // regains control after a failed task.
               System.exit(1);
            }
         }
      }
   }

   /**
    * Returns false when the chosen handler fails. Any task type not listed below falls to the
    * default branch and counts as successful.
    */
   protected static boolean processShellTask(WorkshopVault vault, SetupConfig setupConfig, Task task, IControllerConfiguration controllerConf, ControllerTaskResults connResults, CloudTaskResults cloudResults, ShellTaskResults shellResults) throws Throwable
   {
      boolean success = false;
      switch(task.getTaskType())
      {
         case "SHELL_TASK_EXECUTE_SHELL_SCRIPT":
            // Get inputTags required for shell script execution
            String shellFile = "";
            // These messages are used unless the task supplies begin or end message tags.
            String shellStartMsg = " - Start shell script execution";
            String shellEndMsg = " - Finished shell script execution";
            // Stays null when the task has no arguments tag or its value is null or empty, so the
            // script then gets no argument array.
            String[] shellArgs = null;
            boolean inheritIO = false;
            List<Tag> shellInputTags = task.getInputTags();
            for (Tag inputTag : shellInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_FILEPATH]"))
               {
                  shellFile = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_ARGUMENTS]"))
               {
                  if ((inputTag.getTagValue() != null) && (!inputTag.getTagValue().equals("")))
                  {
                     // Arguments are comma separated; for example
                     // "a,@[ADWRKSHP_ACCT_ACCESS_KEY],b" gives three arguments, and the middle one
                     // is replaced by the real access key in the loop below.
                     shellArgs = StringUtils.split(inputTag.getTagValue(), ",");
                     String[] processedArgs = new String[shellArgs.length];
                     for (int i=0; i < shellArgs.length; i++)
                     {
                        // The access key placeholder is swapped for the real key. Plain arguments
                        // and other placeholders are copied unchanged.
                        if (ADWorkshopUtils.tagValueHasPlaceholderKey(shellArgs[i]))
                        {
                           switch(shellArgs[i])
                           {
                              case "@[ADWRKSHP_ACCT_ACCESS_KEY]":
                                 processedArgs[i] = WorkshopUtilsHelper.getAccessKey(controllerConf, connResults);
                                 break;
                              default:
                                 processedArgs[i] = shellArgs[i];
                                 break;
                           }
                        }
                        else
                        {
                           processedArgs[i] = shellArgs[i];
                        }
                     }
                     // The processed copy replaces the raw split so placeholders never reach the
                     // script as literal text.
                     shellArgs = processedArgs;
                  }
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_BEGIN_MSG]"))
               {
                  shellStartMsg = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_END_MSG]"))
               {
                  shellEndMsg = inputTag.getTagValue();
               }
               else if ((inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_INHERIT_IO]")) && (inputTag.getTagValue() != null) && (inputTag.getTagValue().equalsIgnoreCase("true")))
               {
                  inheritIO = true;
               }
            }
            ADWorkshopUtils.logr.carriageReturn();
            ADWorkshopUtils.logr.info(shellStartMsg);
            ADWorkshopUtils.logr.carriageReturn();
            // The end message is logged only when the script reports success; the start message is
            // logged either way.
            success = ShellHelper.executeShellScript(setupConfig, shellFile, shellArgs, shellResults, inheritIO);
            if (success)
            {
               ADWorkshopUtils.logr.carriageReturn();
               ADWorkshopUtils.logr.info(shellEndMsg);
               ADWorkshopUtils.logr.carriageReturn();
            }
            break;
         case "SHELL_TASK_UPDATE_EXTERNAL_FILE":
            List<Tag> externalFileInputTags = task.getInputTags();
            try
            {
               // Controller placeholders are resolved first, so they already hold results when the
               // template is written.
               setControllerInputTagsForExternalFile(externalFileInputTags, controllerConf, connResults);
               // Determine if cluster agent deployment is via helm chart
               boolean isClusterAgentHelmChartDeployment = false;
               // A separate first pass settles the helm flag before any cluster agent name is
               // read, so the result does not depend on the order of the tags.
               for (Tag inputTag : externalFileInputTags)
               {
                  if ((inputTag.getTagKey().equals("@[ADWRKSHP_HELM_CLUSTER_AGENT_DEPLOYMENT]")) && (inputTag.getTagValue().equalsIgnoreCase("true")))
                  {
                     isClusterAgentHelmChartDeployment = true;
                  }
               }
               // Get inputTags required updating an external file
               String sourceFile = "";
               String destFile = "";
               for (Tag inputTag : externalFileInputTags)
               {
                  if (inputTag.getTagKey().equals("@[ADWRKSHP_UPDATE_EXTERNAL_FILE_SOURCEFILE]"))
                  {
                     sourceFile = inputTag.getTagValue();
                  }
                  else if (inputTag.getTagKey().equals("@[ADWRKSHP_UPDATE_EXTERNAL_FILE_DESTFILE]"))
                  {
                     destFile = inputTag.getTagValue();
                  }
                  else if (inputTag.getTagKey().equals("@[ADWRKSHP_DB_AGENT_NAME]"))
                  {
                     ADWorkshopUtils.getInputTagValue(inputTag,connResults.rbacUser.userName);
                  }
                  else if ((inputTag.getTagKey().equals("@[ADWRKSHP_CLUSTER_AGENT_NAME_01]")) || (inputTag.getTagKey().equals("@[ADWRKSHP_CLUSTER_AGENT_NAME_02]")))
                  {
                     // With a helm deployment the name gets "-appdynamics" appended, so "ca01" is
                     // recorded as "ca01-appdynamics"; either way the contains check keeps
                     // duplicates out of shellResults.clusterAgents.
                     String caName = ADWorkshopUtils.getInputTagValue(inputTag,connResults.rbacUser.userName);
                     if (isClusterAgentHelmChartDeployment)
                     {
                        if (!shellResults.clusterAgents.contains(caName + "-appdynamics")) shellResults.clusterAgents.add(caName + "-appdynamics");
                     }
                     else
                     {
                        if (!shellResults.clusterAgents.contains(caName)) shellResults.clusterAgents.add(caName);
                     }
                  }
                  else if (inputTag.getTagKey().startsWith("@[ADWRKSHP_GET_INTERSIGHT_API_KEY_"))
                  {
                     Gson gson = new Gson();
                     // The "intersight-info" vault secret is converted to JSON and parsed back so
                     // Gson can map it onto IntersightConfig fields.
                     IntersightConfig intersightConfig = gson.fromJson(gson.toJson(vault.getVaultSecret(null,"intersight-info")), IntersightConfig.class);
                     // Remains null, and becomes the tag's result, for a key with this prefix that
                     // is neither the public nor the private variant.
                     String isKeyVal = null;
                     if (inputTag.getTagKey().equals("@[ADWRKSHP_GET_INTERSIGHT_API_KEY_PUBLIC]"))
                     {
                        isKeyVal = intersightConfig.getApiPublicKey();
                     }
                     else if (inputTag.getTagKey().equals("@[ADWRKSHP_GET_INTERSIGHT_API_KEY_PRIVATE]"))
                     {
                        isKeyVal = intersightConfig.getApiPrivateKey();
                     }
                     inputTag.setTagValueResult(isKeyVal);
                  }
                  else if (inputTag.getTagKey().startsWith("@[ADWRKSHP_GET_VALUE_FROM_FILE_LINE_1"))
                  {
                     // The tag value is a file path; the result is that file's first line,
                     // trimmed. The key is matched by prefix, so any key starting this way takes
                     // this branch.
                     inputTag.setTagValueResult(StringUtils.getFileAsArrayOfLines(inputTag.getTagValue())[0].trim());
                  }
                  else if (inputTag.getTagKey().startsWith("@[ADWRKSHP_GET_VALUE_FROM_FILE_LINE_2"))
                  {
                     // Same as above but takes the second line, so the file must have at least two
                     // lines.
                     inputTag.setTagValueResult(StringUtils.getFileAsArrayOfLines(inputTag.getTagValue())[1].trim());
                  }
                  else if (inputTag.getTagKey().equals("@[ADWRKSHP_ELV_LABUSER_KEY]"))
                  {
                     inputTag.setTagValueResult(controllerConf.getControllerUsername());
                  }
                  else if (inputTag.getTagKey().equals("@[ADWRKSHP_ELV_LABUSER_PWD]"))
                  {
                     inputTag.setTagValueResult(controllerConf.getControllerPass());
                  }
               }
               // The template is written only after every tag has its result, since all the tags
               // are passed in together.
               ADWorkshopUtils.writeTemplateFile(sourceFile, externalFileInputTags, destFile);
               // Reached only if nothing above threw. Any Throwable goes to the catch, which
               // prints the stack trace and leaves success false, so the caller then exits.
               success = true;
            }
            catch(Throwable ex)
            {
               ex.printStackTrace();
            }
            break;
         case "SHELL_TASK_EXPAND_DISK_VOLUME":
            // Default size used when the task has no size tag; a non-numeric size makes parseInt
            // throw, and that escapes this method because there is no try here.
            int sizeGb = 80;
            // Get inputTags required for disk volume expansion
            List<Tag> expandVolumeInputTags = task.getInputTags();
            for (Tag inputTag : expandVolumeInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_DISK_VOLUME_SIZE_GB]"))
               {
                  sizeGb = Integer.parseInt(inputTag.getTagValue());
               }
            }
            // Only the "aws" provider has a handler; for any other provider success stays false
            // and the caller treats the task as failed.
            if (setupConfig.getCloudProvider().equals("aws"))
            {
               success = ShellHelper.expandEC2InstanceVolume(setupConfig, sizeGb, shellResults);
            }
            break;
         case "SHELL_TASK_DEPLOY_DB_AGENT":
            String dbAgentName = "";
            String dbAgentHostname = "";
            String dbAgentHomeDir = "";
            String dbAgentZipUrl = "";
            String dbStartMsg = " - Start shell script execution";
            String dbEndMsg = " - Finished shell script execution";
            // Get inputTags required for DB Agent deployment
            List<Tag> dbInputTags = task.getInputTags();
            for (Tag inputTag : dbInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_DB_AGENT_NAME]"))
               {
                  // The agent name is resolved with the connection's RBAC user name, and the host
                  // name is derived from it, so "dbagent1" gives "dbagent1Host".
                  dbAgentName = ADWorkshopUtils.getInputTagValue(inputTag,connResults.rbacUser.userName);
                  dbAgentHostname = dbAgentName + "Host";
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_DB_AGENT_HOME_DIR]"))
               {
                  dbAgentHomeDir = inputTag.getTagValue();
                  // The home directory tag's own value is stored as its result, so later template
                  // use sees it as resolved.
                  inputTag.setTagValueResult(dbAgentHomeDir);
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_DB_AGENT_ZIP_URL]"))
               {
                  dbAgentZipUrl = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_BEGIN_MSG]"))
               {
                  dbStartMsg = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_END_MSG]"))
               {
                  dbEndMsg = inputTag.getTagValue();
               }
            }
            ADWorkshopUtils.logr.carriageReturn();
            ADWorkshopUtils.logr.info(dbStartMsg);
            // The agent is downloaded, then launched; the step's outcome is the value returned by
            // launchDBAgent.
            success = ShellHelper.downloadDBAgentDirect(setupConfig, dbAgentHomeDir, dbAgentZipUrl);
            success = ShellHelper.launchDBAgent(dbAgentHostname,controllerConf, dbAgentHomeDir, dbAgentName, connResults, shellResults);
            if (success)
            {
               ADWorkshopUtils.logr.info(dbEndMsg);
               ADWorkshopUtils.logr.carriageReturn();
            }
            break;
         case "SHELL_TASK_DEPLOY_SIM_AGENT":
            String simAgentHomeDir = "";
            String simAgentZipUrl = "";
            String simStartMsg = " - Start shell script execution";
            String simEndMsg = " - Finished shell script execution";
            // Get inputTags required for Server Monitoring Agent deployment
            List<Tag> simDeployInputTags = task.getInputTags();
            for (Tag inputTag : simDeployInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_SIM_AGENT_HOME_DIR]"))
               {
                  simAgentHomeDir = inputTag.getTagValue();
                  inputTag.setTagValueResult(simAgentHomeDir);
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SIM_AGENT_ZIP_URL]"))
               {
                  simAgentZipUrl = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_BEGIN_MSG]"))
               {
                  simStartMsg = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_END_MSG]"))
               {
                  simEndMsg = inputTag.getTagValue();
               }
            }
            ADWorkshopUtils.logr.carriageReturn();
            ADWorkshopUtils.logr.info(simStartMsg);
            // This type only downloads the agent; unzipping and starting are done by the
            // SHELL_TASK_LAUNCH_SIM_AGENT type, so that task must run after this one.
            success = ShellHelper.downloadSIMAgentDirect(setupConfig, simAgentHomeDir, simAgentZipUrl);
            if (success)
            {
               ADWorkshopUtils.logr.info(simEndMsg);
               ADWorkshopUtils.logr.carriageReturn();
            }
            break;
         case "SHELL_TASK_LAUNCH_SIM_AGENT":
            String simLaunchHomeDir = "";
            String simLaunchStartMsg = " - Start shell script execution";
            String simLaunchEndMsg = " - Finished shell script execution";
            // Get inputTags required launching the Server Monitoring Agent
            List<Tag> simLaunchInputTags = task.getInputTags();
            for (Tag inputTag : simLaunchInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_SIM_AGENT_HOME_DIR]"))
               {
                  simLaunchHomeDir = inputTag.getTagValue();
                  inputTag.setTagValueResult(simLaunchHomeDir);
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_BEGIN_MSG]"))
               {
                  simLaunchStartMsg = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_END_MSG]"))
               {
                  simLaunchEndMsg = inputTag.getTagValue();
               }
            }
            ADWorkshopUtils.logr.carriageReturn();
            ADWorkshopUtils.logr.info(simLaunchStartMsg);
            // Unzips, then launches; the step's outcome is the value returned by launchSIMAgent.
            success = ShellHelper.unzipSIMAgent(controllerConf, simLaunchHomeDir, connResults, shellResults);
            success = ShellHelper.launchSIMAgent(controllerConf, simLaunchHomeDir, connResults, shellResults);
            if (success)
            {
               ADWorkshopUtils.logr.info(simLaunchEndMsg);
               ADWorkshopUtils.logr.carriageReturn();
            }
            break;
         case "SHELL_TASK_DEPLOY_JAVA_AGENT":
            String javaAgentHomeDir = "";
            String javaAgentZipUrl = "";
            String javaStartMsg = " - Start shell script execution";
            String javaEndMsg = " - Finished shell script execution";
            // Get inputTags required for Java Agent deployment
            List<Tag> javaInputTags = task.getInputTags();
            for (Tag inputTag : javaInputTags)
            {
               if (inputTag.getTagKey().equals("@[ADWRKSHP_JAVA_AGENT_HOME_DIR]"))
               {
                  javaAgentHomeDir = inputTag.getTagValue();
                  inputTag.setTagValueResult(javaAgentHomeDir);
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_JAVA_AGENT_ZIP_URL]"))
               {
                  javaAgentZipUrl = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_BEGIN_MSG]"))
               {
                  javaStartMsg = inputTag.getTagValue();
               }
               else if (inputTag.getTagKey().equals("@[ADWRKSHP_SHELL_SCRIPT_END_MSG]"))
               {
                  javaEndMsg = inputTag.getTagValue();
               }
            }
            ADWorkshopUtils.logr.carriageReturn();
            ADWorkshopUtils.logr.info(javaStartMsg);
            // Only downloads the Java agent into its home directory; nothing here starts it.
            success = ShellHelper.downloadJavaAgentDirect(setupConfig, javaAgentHomeDir, javaAgentZipUrl);
            if (success)
            {
               ADWorkshopUtils.logr.info(javaEndMsg);
               ADWorkshopUtils.logr.carriageReturn();
            }
            break;
         default:
            // Unrecognised task types succeed without doing anything, so their completion is still
            // saved by the caller.
            success = true;
            break;
      }
      return success;
   }

}
