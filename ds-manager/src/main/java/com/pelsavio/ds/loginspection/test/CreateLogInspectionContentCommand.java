/*
 * Command-line report that runs every stored log inspection rule through
 * CreateLogInspectionContent and writes each one's rulescript, metadata and GDL to a text file,
 * ending with totals from one shared Statistics object.
 */
package com.pelsavio.ds.loginspection.test;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.Tenants;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class CreateLogInspectionContentCommand{
	
	/**
	 * Shared by main and out; while it is null, out prints to standard output.
	 */
	private static PrintWriter pw;
	
	public static void main(String[] args) throws Throwable {
		
		String fn = "output.txt";
		if (args.length > 0 && args[0] != null){
			fn = args[0];
		}
		
		
		
		try {
			pw = new PrintWriter(fn);
			
			
			// The platform must be started before the system context and connection are used.
			Core.startCommandLine("test.properties", null, "test", 0, null);
			
			TNConnection con = null;
			Context context = Tenants.getT0SystemContext();
			try
			{
				con = context.beginConnection();
				
				CreateLogInspectionContent.Statistics s = new CreateLogInspectionContent.Statistics();
				
				List<LogInspectionRule> lir = LogInspectionRulePeer.doSelect(new Criteria(), con);
				
				// A failing rule is reported and skipped, so one bad rule doesn't stop the run; a
				// Throwable that is not an Exception escapes to the outer handler.
				for (int x=0; x<lir.size(); x++) {
						LogInspectionRule li = lir.get(x);
						out("--------------------------------------------");
						out(li.getIdentifier() + " - " + li.getName());
						out("--------------------------------------------");
						out(" ");
						
						
						
						String xml = li.getRuleXML(con);
							
							try{
								
								CreateLogInspectionContent.Result r = CreateLogInspectionContent.parseOSSECRules(xml, s);
								
								out("-----------------");
								out("RULESCRIPT: ");
								out("-----------------");
										
								out(r.getRuleScript());
								
								out("-----------------");
								out("METADATA: ");
								out("-----------------");
								
								out(r.getMetadata());
								
								out("-----------------");
								out("GDL DOCUMENT: ");
								out("-----------------");
								
								out(r.getGDL());
								
							}
							catch(Exception ex){
								out("Unable to process:");
								out(ex.getMessage());
								
								ex.printStackTrace(pw);
							}
					  
				  }
				
				out("");
				out("--------------------------------------------");
				out("TOTALS:");
				out("--------------------------------------------");
				
				out(s.toString());
				
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				throw t;
			}
			finally {
				context.close(con);
			}
			
		}
		finally {
			// Runs even after a failure, so the platform shuts down and the file is flushed.
			Core.shutdown();
		
			//flush file
			if (pw != null){
				pw.close();
			}
		}
		System.out.println("Complete: " + new File(fn).getAbsolutePath());
 	}
	
	public static void out(String s){
		if (pw != null){
			pw.append(s);
			pw.append("\n");
		}
		else{
			System.out.println(s);
		}
	}
	
	
}
