/*
 * Runs a small HTTP server that turns each request URI into a command for the profiling agent:
 * detach, start, stop, set, add, clear or config. Commands change an override copy of the agent's
 * config rather than the base config. Changes to the enabled flag or the log directory call
 * agent.interrupt(). Every request then calls agent.updateConfig() and returns a plain-text body,
 * with status 200 unless the parameters are malformed.
 */
package com.appdynamics.util.threadprofiler.server;

import com.appdynamics.util.threadprofiler.Agent;
import com.appdynamics.util.threadprofiler.AgentBootstrap;
import com.appdynamics.util.threadprofiler.Config;
import com.appdynamics.util.threadprofiler.client.RequestObj;
import com.appdynamics.util.threadprofiler.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class LocalAgentServer extends NanoHTTPD {
	private Agent agent;
	private Logger logger;
	
	/**
	 * The logger comes from the agent, so agent must be non-null before the startup message is
	 * logged.
	 */
	public LocalAgentServer(int port, Agent agent) throws IOException {
	    super(port);
		this.agent = agent;
		this.logger = agent.getLogger();
		
		logger.info("Started server on port:"+port);
	}
	
	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		logger.info("Now serving: "+uri );
		
		RequestObj requestObj = new RequestObj(uri);
		return handleRequest(requestObj);
	}
	
	private Response handleRequest(RequestObj requestObj){
		// This text remains the body for unrecognised commands, which still get status 200, and
		// for every 400 response.
		String data = "Invalid command - "+requestObj.getRawCommand();
		Response response = new Response();
		response.status = "200 OK";
		
		logger.info(" command ["+requestObj.getCommand()+"]");
		for (int i=0; i<requestObj.getParams().length; i++){
			String param = requestObj.getParams()[i];
			logger.info("  param ["+param+"]");
		}
		
		// The override copy is created from the base config on the first request. Later requests
		// change that same copy, so settings build up across requests.
		if (agent.getOverrideConfig()==null)
			agent.setOverrideConfig(new Config(agent.getConfig()));
		
		Config overrideConfig = agent.getOverrideConfig();
		
		if (requestObj.getCommand().equals("detach")){
			agent.shutdownAgent();
			AgentBootstrap.detach();
			response.status = "200 OK";
			data = "Agent is shutdown: "+new Date();
		}else if (requestObj.getCommand().equals("start")){
			if (!overrideConfig.enabled){
				overrideConfig.enabled = true;
				// Interrupting the agent makes it act on the new enabled flag.
				agent.interrupt();
				data = "Thread profiler enabled. Logging under ["+overrideConfig.logDir+"]";
			}else{
				data = "Thread profiler is already running. Logging under ["+overrideConfig.logDir+"]";
			}
		}else if (requestObj.getCommand().equals("stop")){
			if (overrideConfig.enabled){
				overrideConfig.enabled = false;
				agent.interrupt();
				data = "Thread profiler disabled.";
			}else{
				data = "Thread profiler is not enabled.";
			}
		}else if (requestObj.getCommand().equals("set")){
			
			// Needs exactly a key and a value. For example, key sleep with value 500 sets sleep to
			// 500, while a non-numeric value gives 400. An unrecognised key keeps status 200 and
			// the default text.
			if (requestObj.getParams().length!=2){
				response.status = "400 Bad Request";
			}else{
				String key = requestObj.getParams()[0];
				String value = requestObj.getParams()[1];
				
				if (key.equals("logdir")){
					if (overrideConfig.logDir.equals(value)){
						data = "Log directory provided is the same as existing config. Ignored.";
					}else{
						overrideConfig.logDir = value;
						agent.interrupt();
						data = "Thread profiler restarted to redirect logs to ["+overrideConfig.logDir+"]";
					}
				}else if (key.equals("sleep")){
					try{
						// Unlike logdir, a sleep change does not interrupt the agent.
						overrideConfig.sleep = Integer.parseInt(value);
						data = "Thread profiler sleep time changed to ["+overrideConfig.sleep+"]";
					}catch(NumberFormatException e){
						response.status = "400 Bad Request";
					}
				}
			}
		}else if (requestObj.getCommand().equals("add")){
			if (requestObj.getParams().length!=2){
				response.status = "400 Bad Request";
			}else{
				String key = requestObj.getParams()[0];
				String value = requestObj.getParams()[1];
				
				if (key.equals("ignore")){
					// The contains check keeps the list free of duplicates, so repeating the same
					// add has no further effect.
					if (!overrideConfig.ignoreList.contains(value))
						overrideConfig.ignoreList.add(value);
					data = "Added ["+value+"] to thread ignore list";
				}else if (key.equals("include")){
					if (!overrideConfig.includeList.contains(value))
						overrideConfig.includeList.add(value);
					data = "Added ["+value+"] to thread include list. All other threads will be ignored.";
				}else{
					response.status = "400 Bad Request";
				}
			}
		}else if (requestObj.getCommand().equals("clear")){
			if (requestObj.getParams().length!=1){
				response.status = "400 Bad Request";
			}else{
				String key = requestObj.getParams()[0];
				
				if (key.equals("ignore")){
					overrideConfig.ignoreList.clear();
					data = "Ignore list cleared.";
				}else if (key.equals("include")){
					overrideConfig.includeList.clear();
					data = "Include list cleared.";
				}else{
					response.status = "400 Bad Request";
				}
			}
		}else if(requestObj.getCommand().equals("config")){
			data = overrideConfig.toString();
		}
		
		// Runs after every command, including detach and requests answered with 400.
		agent.updateConfig();
			
		logger.info("data ["+data+"]");
		logger.info("status ["+response.status+"]");
		// getBytes uses the platform default charset.
		response.data = new ByteArrayInputStream(data.getBytes());
		return response;
	}
}
