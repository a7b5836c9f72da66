/*
 * Bulk-adds or bulk-removes codes ("giros") of a group on a remote server reached over a plain
 * socket, sending one XML request per code and mirroring each accepted change into the
 * tbl_ban_giros table plus an audit row in tbl_ban_loggiros. Each public bulk method builds a
 * request template once, with the placeholder GIRXXX, then substitutes every code into it. It
 * writes the request and blocks for one reply before sending the next. Host, port, timeout and
 * FIID are re-read from the classpath resource Tandem/config.properties on every lookup, and the
 * database is reached through the JNDI name jdbc/BAN.
 */
package Cargas;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Masivas {
   
    /**
     * Reads lines of the form "code,description" from br until end of input and returns a status
     * string that starts as "00" and gains notes for skipped codes. For example, if "1234,Shop" is
     * accepted and "12,Bar" follows, the result is "00    giro no valida:12". A line without a
     * comma makes indexOf return -1, so substring throws; the resources are then closed and the
     * exception is rethrown.
     */
    public String CargaMasivaGiros(String grupo, String user, BufferedReader br) throws IOException, Exception {
		String resp="";
		String tmp="";
		// The template is built once, so every request in the batch carries the same Date, Time
		// and Seq_Num attributes.
		String regla=ReglaCargaMasivaGiro(grupo,user);	
		String trama="";
		String tandem="00";
		String recibe="";
		String xmlfile="";
		int posicion=0;
		// Date and time are captured once, so all audit rows written by this call share one
		// timestamp.
		String fecha=ObtenerFecha();
		String tiempo=ObtenerHora();
		Socket socket = null;
		try{
			
			socket = new Socket();
			InetAddress addr = InetAddress.getByName(ObtenerHost());
			SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto())); 
			// The same configured value is used as the connect timeout here and as the read
			// timeout below. A missing property makes parseInt fail with NumberFormatException
			// before any data is sent.
			socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));     
			DataInputStream delServidor = new DataInputStream(socket.getInputStream());
			DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());
	              
			InitialContext ctx=new InitialContext();
	        DataSource ds=(DataSource)ctx.lookup("jdbc/BAN");
	        Connection conn=ds.getConnection();
	        Statement stmt = conn.createStatement();
	        
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Server replies must not carry a DOCTYPE (no external entities)
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document document = null; 
	        boolean existe=false; 	        
	        try
	        {
		        // With this read timeout set, a server that never answers makes readUTF throw,
		        // which aborts the whole batch.
		        socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut())); 
		        while((tmp = br.readLine()) != null ) {
		           posicion=tmp.indexOf(",");
		           String giro=tmp.substring(0, posicion);
		           // ExisteGiroEnGrupo opens and closes its own pooled connection on every input
		           // line.
		           existe=ExisteGiroEnGrupo(grupo,giro);	
		           if(!existe)
		           { if(giro.length()==4)	
		        	   { trama= regla.replace("GIRXXX", tmp.substring(0,posicion));	   
					    System.out.println("Ejemplobanco:Enviar Regla masiva tandem:"+trama);
			       	    // writeUTF sends a two-byte length prefix followed by modified UTF-8, and
			       	    // readUTF expects the same framing back. The protocol is therefore
			       	    // strictly one request, then one reply.
			       	    alServidor.writeUTF(trama);				    				    				    
					    recibe=delServidor.readUTF(); 	
					    System.out.println("Ejemplobanco:Respuesta Regla masiva tandem:"+recibe);
					    // The XML declaration is prepended before parsing the reply.
					    recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;
					    document = builder.parse(new InputSource(new StringReader(recibe)));
					    NodeList nlist = document.getElementsByTagName("MESSAGE");
					    // The status is the value of the second entry in the attribute map of the
					    // first MESSAGE element. If the reply has no such element or attribute, a
					    // NullPointerException is raised and handled by the catch below.
					    recibe=nlist.item(0).getAttributes().item(1).getNodeValue();
					    // Rows are written only when the server answers "00", so the table holds
					    // only codes the server accepted.
					    if(recibe.equals("00"))
					    { try (PreparedStatement ps = conn.prepareStatement("insert into tbl_ban_giros values(?,?,?)")) {
					    		// The third column is everything after the first comma, so
					    		// "1234,Shop, centre" stores code "1234" and description "Shop,
					    		// centre".
					    		ps.setString(1, grupo); ps.setString(2, tmp.substring(0, posicion)); ps.setString(3, tmp.substring(posicion+1, tmp.length()));
					    		ps.executeUpdate();
					      }
					      // The audit row repeats the group, code and description, tagged 'Alta'
					      // together with the user and the batch timestamp.
					      try (PreparedStatement ps = conn.prepareStatement("insert into tbl_ban_loggiros values(?,?,?,'Alta',?,?,?)")) {
			        		  ps.setString(1, grupo); ps.setString(2, tmp.substring(0, posicion)); ps.setString(3, tmp.substring(posicion+1, tmp.length()));
			        		  ps.setString(4, user); ps.setString(5, fecha); ps.setString(6, tiempo);
			        		  ps.executeUpdate();
					      }
			            }
			            else
					    { tandem=" No se cargaron todos los giros, Error con Servidor Tandem:";		      
					    } 			   		   					
			       	  }//Fin IF length 
			       else
		           {		    
		            tandem=tandem+"    giro no valida:"+giro; 	
		            }
		          }/*Fin del IF existe*/	 
		          else
			       {			    
			            tandem=tandem+"    giro repetido:"+giro; 		      
			       }
		          
		        }
		    	// Each field is set to null after closing, so the finally block does not close it
		    	// a second time.
		    	stmt.close();stmt=null;
		    	conn.close();conn=null;    
		    	alServidor.close(); 		  
				delServidor.close(); 				
			    socket.close();
	        }catch(Exception e){
	        	System.out.println("Ejemplobanco:Masivas: Error Carga Masiva Giros:"+e.getMessage());
	        	// On failure, everything is closed here and the exception is rethrown to the outer
	        	// catch. That catch closes the socket again, which has no effect on an already
	        	// closed socket.
	        	stmt.close();stmt=null;
		    	conn.close();conn=null;    
		    	alServidor.close(); 		  
				delServidor.close(); 				
			    socket.close();
			    throw e;
	        }finally{
	        	// Only resources still non-null are closed, which covers failures raised before
	        	// the explicit close calls ran.
	        	if (stmt != null) { try {	stmt.close();stmt=null; } catch (SQLException e) { throw e;}}
			   	if (conn != null) { try { conn.close();conn=null;	} catch (SQLException e) { throw e;} }  			
			}			
	  }catch(Exception ex){
		  System.out.println("Ejemplobanco:Masivas: Error Carga Masiva Todos los Giros:"+ex.getMessage());
		  // The outer catch also handles failures before the inner try, such as connect, JNDI
		  // lookup or parser setup. In those cases only the socket is closed.
		  if (socket != null) { socket.close(); }
		  throw ex;
		  
	  }
	  return tandem;
	} 
    
    /**
     * Sends a delete request for each row of tabla, where column 1 holds the code and column 2 the
     * description used in the audit row. Column 0 serves only as the terminator: the loop stops at
     * the first row whose column 0 is null. So tabla = {{"x","1234","Shop"},{null,null,null}}
     * sends exactly one request. Without a terminating row, indexing past the end throws.
     */
    public String EliminaTodosGiros(String grupo, String user,String[][] tabla) throws IOException, Exception {
		String resp="";		
		String tmp="";
		String regla=GeneraReglaEliminarGiro(grupo,user);	
		String trama="";
		String tandem="00";
		String recibe="";
		String xmlfile="";
		int posicion=0;
		String fecha=ObtenerFecha();
		String tiempo=ObtenerHora();
		Socket socket = null;
		try{
			
			socket = new Socket();
			InetAddress addr = InetAddress.getByName(ObtenerHost());
			SocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(ObtenerPuerto())); 
			socket.connect(sockaddr, Integer.parseInt(ObtenerTimeOut()));     
			DataInputStream delServidor = new DataInputStream(socket.getInputStream());
			DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());
	              
			InitialContext ctx=new InitialContext();
	        DataSource ds=(DataSource)ctx.lookup("jdbc/BAN");
	        Connection conn=ds.getConnection();
	        Statement stmt = conn.createStatement();
	        
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Server replies must not carry a DOCTYPE (no external entities)
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document document = null;   
	        try
	        {
		        socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut())); 
		        // Codes here are not checked for length or existence before sending, unlike the
		        // bulk load.
		        for(int b=0;tabla[b][0]!=null;b++){			  
			        tmp=tabla[b][1]; 
					trama= regla.replace("GIRXXX",tmp);	   
				    System.out.println("Ejemplobanco:Enviar Regla masiva tandem:"+trama);
			       	    alServidor.writeUTF(trama);				    				    				    
				    recibe=delServidor.readUTF(); 	
				    System.out.println("Ejemplobanco:Respuesta Regla masiva tandem:"+recibe);				    
				    recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + recibe;
				    document = builder.parse(new InputSource(new StringReader(recibe)));
				    NodeList nlist = document.getElementsByTagName("MESSAGE");
				    // The status is read the same way as in the bulk load, from the second
				    // attribute of the first MESSAGE element.
				    recibe=nlist.item(0).getAttributes().item(1).getNodeValue();
					if(recibe.equals("00"))
					{
				          // The row is removed only after the server accepted the delete.
				          try (PreparedStatement ps = conn.prepareStatement("delete from tbl_ban_giros where des_grupo=? and num_giro=?")) {
				        	  ps.setString(1, grupo); ps.setString(2, tmp);
				        	  ps.executeUpdate();
				          }
				          try (PreparedStatement ps = conn.prepareStatement("insert into tbl_ban_loggiros values(?,?,?,'Baja',?,?,?)")) {
				        	  // String.valueOf turns a null description into the text "null" in
				        	  // the audit row.
				        	  ps.setString(1, grupo); ps.setString(2, tmp); ps.setString(3, String.valueOf(tabla[b][2]));
				        	  ps.setString(4, user); ps.setString(5, fecha); ps.setString(6, tiempo);
				        	  ps.executeUpdate();
				          }
				    }else
					{
						System.out.println("Ejemplobanco:no se elimino el giro:"+tmp);				      
						// Each rejection overwrites the status with a message that ends in the
						// server's reply code, so only the last rejected code's reply is kept.
						tandem=" No se eliminaron todos los giros, Error con Servidor Tandem:"+recibe;					      
					}		
			   }
			    stmt.close();stmt=null;
		    	conn.close();conn=null;    
		    	alServidor.close(); 		  
				delServidor.close(); 				
			    socket.close();
	        }catch(Exception e){
	        	System.out.println("Ejemplobanco:Masivas: Error eliminar Giros:"+e.getLocalizedMessage());
	        	stmt.close();stmt=null;
		    	conn.close();conn=null;		        	
		    	alServidor.close(); 		  
				delServidor.close(); 				
			    socket.close();
			    throw e;
	        }finally{
	        	if (stmt != null) { try {	stmt.close();stmt=null; } catch (SQLException e) { throw e;}}
			   	if (conn != null) { try { conn.close();conn=null;	} catch (SQLException e) { throw e;} }  			
			}			
	  }catch(Exception ex){
		  System.out.println("Ejemplobanco:Masivas: Error eliminar Todos los Giros:"+ex.getLocalizedMessage());
		  if (socket != null) { socket.close(); }
		  throw ex;
		  
	  }
	  return tandem;
	} 
    
	/**
	 * Builds the add-request template as serialized XML: a Heading root containing a Message with
	 * Proc_cde "Add", plus User, FIID, App, PGrp and Item children. Item carries the GIRXXX
	 * placeholder that the caller replaces. With fiid "ABC" and grupo "G1", PGrp's Val is
	 * "ABC_BAGI_G1".
	 */
	private String ReglaCargaMasivaGiro(String grupo,String user) throws Exception  {

		String xmlString ="";	
		try
		{ 
			 String fiid=ObtenerFIID(); 
		     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		     DocumentBuilder docBuilder = factory.newDocumentBuilder();
		     Document  doc = docBuilder.newDocument();
		     Element  heading = doc.createElement("Heading");	   
		     
		     Element  message = doc.createElement("Message");			 
			 message.setAttribute("type", "Rqst");
			 message.setAttribute("Proc_cde", "Add");
			 message.setAttribute("Date", ObtenerFechaXML());
			 message.setAttribute("Time",ObtenerHoraXML());
			 message.setAttribute("Seq_Num", "0001");
			 
			 
			 Element  userElement = doc.createElement("User");
			 userElement.setAttribute("Id", "1");
			 // The caller's user is sent as the terminal attribute, while Id is fixed at "1".
			 userElement.setAttribute("Term", user);
			 message.appendChild(userElement);
			 
			 Element  fiidElement = doc.createElement("FIID");
			 fiidElement.setAttribute("Val", fiid);
			 message.appendChild(fiidElement); 
			 
			// Inicia App
			 Element  app = doc.createElement("App"); 
			 app.setAttribute("Val", "PGRP");
			 message.appendChild(app);	
		
			// Nombre del grupo capturado 
			 Element  pgrp = doc.createElement("PGrp"); 
			 // The group name sent to the server is the FIID, the fixed infix _BAGI_, and the
			 // group joined together.
			 pgrp.setAttribute("Val", fiid+"_BAGI_"+grupo);
			 message.appendChild(pgrp);	
			 
			// Giro (marcador que se reemplaza por cada giro)
			 Element  item = doc.createElement("Item"); 
			 item.setAttribute("Val", "GIRXXX");			
			 message.appendChild(item);	
			 
			 heading.appendChild(message);	 
			 doc.appendChild(heading);   		
				
				// Generando XML
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				// The identity transformer serializes the DOM to text, so the caller can do plain
				// string replacement on it.
				trans.transform(source, result);
				xmlString = sw.toString();				
				 
				return xmlString;
		}catch(Exception e){
			System.out.println("Ejemplobanco:Masivas: ReglaCargaMasivaGiro:"+e.getLocalizedMessage());
			throw e;
		}
		
	}
	
	/**
	 * Builds the same message structure as ReglaCargaMasivaGiro but with Proc_cde "Del". The FIID
	 * element gets the uppercased value, while PGrp still uses the value exactly as read from the
	 * properties.
	 */
	private String GeneraReglaEliminarGiro(String grupo,String user) throws Exception  {


		String xmlString ="";	
		try
		{ 
			 String fiid=ObtenerFIID(); 
		     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		     DocumentBuilder docBuilder = factory.newDocumentBuilder();
		     Document  doc = docBuilder.newDocument();
		     Element  heading = doc.createElement("Heading");	   
		     
			 Element  message = doc.createElement("Message");			 
			 message.setAttribute("type", "Rqst");
			 message.setAttribute("Proc_cde", "Del");
			 message.setAttribute("Date", ObtenerFechaXML());
			 message.setAttribute("Time",ObtenerHoraXML());
			 message.setAttribute("Seq_Num", "0001");
			 
			 Element  userElement = doc.createElement("User");
			 userElement.setAttribute("Id", "1");
			 userElement.setAttribute("Term", user);
			 message.appendChild(userElement);
			 
			 Element  fiidElement = doc.createElement("FIID");
			 fiidElement.setAttribute("Val", fiid.toUpperCase());
			 message.appendChild(fiidElement); 
			 
			// Inicia App
			 Element  app = doc.createElement("App"); 
			 app.setAttribute("Val", "PGRP");
			 message.appendChild(app);	
		
			// Nombre del grupo capturado 
			 Element  pgrp = doc.createElement("PGrp"); 
			 pgrp.setAttribute("Val", fiid+"_BAGI_"+grupo);
			 message.appendChild(pgrp);	
			 
			// Giro (marcador que se reemplaza por cada giro)
			 Element  item = doc.createElement("Item"); 
			 item.setAttribute("Val", "GIRXXX");
			 message.appendChild(item);	
			 
			 heading.appendChild(message);	 
			 doc.appendChild(heading);   		
				
			// Generando XML
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				trans.transform(source, result);
				xmlString = sw.toString();
				 
				 
				return xmlString;
		
		}catch(Exception e){
			System.out.println("Ejemplobanco:Masivas: GeneraReglaEliminarGiro:"+e.getLocalizedMessage());
			throw e;
		}
	}
	
	/**
	 * Formats the current time as six digits: a two-digit year, then month, then day. This is the
	 * format used in the request's Date attribute.
	 */
	private String ObtenerFechaXML(){ 
		String fechaXML;
		Date todayXML= new Date();		
		DateFormat formatterXML = new SimpleDateFormat("yyMMdd");
		fechaXML = formatterXML.format(todayXML);
		
		return fechaXML;	    
   }
	
	/**
	 * Formats the current time as six digits on a 24-hour clock, for the request's Time attribute.
	 */
	private String ObtenerHoraXML(){ 
		String horaXML;
		Date todayXML= new Date();			
		DateFormat formatterXML = new SimpleDateFormat("HHmmss");
		horaXML = formatterXML.format(todayXML);
		return horaXML;	    
   }
	
	/**
	 * Like the other config getters, this reopens and reloads the properties resource on each
	 * call. A missing resource makes load fail on a null stream, and a missing key returns null.
	 * Failures are logged and rethrown.
	 */
	private String ObtenerFIID() throws  Exception{	
		Properties properties = new Properties();
		String fiid="";
		try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream("Tandem/config.properties")){
			properties.load(inputStream);	    
			fiid=properties.getProperty("fiid");
			return fiid;
		}catch(Exception ex){
			System.out.println("Ejemplobanco:Masivas: ObtenerFIID:"+ex.getLocalizedMessage());
			throw ex;
		}
	}
	/**
	 * The value is returned as text, and callers parse it with Integer.parseInt.
	 */
	private String ObtenerPuerto() throws   Exception{
						 
		Properties properties = new Properties();	
		String valor="";
		try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream("Tandem/config.properties")){
			properties.load(inputStream);
		    valor=properties.getProperty("port");
		    return valor;
		}catch(Exception ex){
			System.out.println("Ejemplobanco:Masivas: ObtenerPuerto:"+ex.getLocalizedMessage());
			throw ex;
		}
	}	
	private String ObtenerHost() throws  Exception{
										
			Properties properties = new Properties();	
			String valor="";
			try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream("Tandem/config.properties")){
				properties.load(inputStream);	    
			    valor=properties.getProperty("host");
			    return valor;
			}catch(Exception ex){
				System.out.println("Ejemplobanco:Masivas: ObtenerHost:"+ex.getLocalizedMessage());
				throw ex;
			}
			
	}
	/**
	 * The value is used in milliseconds, both as the connect timeout and as the socket read
	 * timeout.
	 */
	private String ObtenerTimeOut() throws Exception{
			
		Properties properties = new Properties();	
		String valor="";
		try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream("Tandem/config.properties")){
			properties.load(inputStream);	    
		    valor=properties.getProperty("timeout");
		    return valor;
		}catch(Exception ex){
			System.out.println("Ejemplobanco:Masivas: ObtenerTimeOut:"+ex.getLocalizedMessage());
			throw ex;
		}
}
	 /**
	  * Uses a slash-separated four-digit-year format for the audit rows, which is distinct from
	  * the compact format used inside the XML request.
	  */
	 private String ObtenerFecha(){
			String fecha;	
			Date today= new Date();
			DateFormat formatterFEC = new SimpleDateFormat("yyyy/MM/dd");
			fecha=formatterFEC.format(today);		
			return fecha;	    
		}	
		
		/**
		 * Uses a colon-separated 24-hour time for the audit rows.
		 */
		private String ObtenerHora(){ 
			String tiempo;
			Date today= new Date();
			DateFormat formatterTIE = new SimpleDateFormat("HH:mm:ss");
			tiempo=formatterTIE.format(today);
			return tiempo;	    
		}
		
		/**
		 * Returns true when tbl_ban_giros already has at least one row for this group and code.
		 * Extra matching rows do not change the result.
		 */
		public Boolean ExisteGiroEnGrupo(String grupo, String giro) throws NamingException,SQLException,Exception {
		 	
			 Boolean valor=false;
			 ResultSet rs=null;			 
			 InitialContext ctx=new InitialContext();
			 DataSource ds=(DataSource)ctx.lookup("jdbc/BAN");
			 Connection conn=ds.getConnection();
			 PreparedStatement stmt = conn.prepareStatement("select num_giro from tbl_ban_giros where des_grupo=? and num_giro=?");
			 
			 try
			 {
				 stmt.setString(1, grupo);
				 stmt.setString(2, giro);
				 rs =stmt.executeQuery(); 
				 while(rs.next())
				 {
				 valor=true;				
				 }
				 // Closing here and nulling each reference keeps the finally block from closing
				 // twice. If the query fails, the finally block closes whatever is still open.
				 rs.close();rs=null;		    	 
				 stmt.close();stmt=null;
				 conn.close();conn=null;
				 
			 }catch(SQLException e){
				 System.out.println("Ejemplobanco: Error existe giro en grupo:"+e.getMessage());
				 throw e;	 
			 }finally{ 
				if (rs != null) { try {rs.close();rs=null;} catch (SQLException e) { throw e;}}
				if (stmt != null) { try {	stmt.close();stmt=null;	}catch (SQLException e) {throw e;}}	
				if (conn != null) { try {conn.close();conn=null;	}catch (SQLException e) {throw e;}}		    
		     }
			 
			 return valor;
			
		 }	  
}
