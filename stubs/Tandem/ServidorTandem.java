/*
 * Stand-in for the Tandem server, for tests and the example only: not the real server.
 * It listens on loopback at the port given on its command line, reads each request with readUTF
 * and answers with writeUTF until the client closes. It keeps, while it runs, the Items of each
 * PGrp: Add of a new Item and Del of a held one answer "00"; any other request answers "01".
 * Start: java stubs/Tandem/ServidorTandem.java PORT
 */
package Tandem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ServidorTandem {

    private static final Map<String, Set<String>> grupos = new HashMap<String, Set<String>>();

    public static void main(String[] args) throws IOException {
        Iniciar(Integer.parseInt(args[0]));
    }

    /** Binds the port now, then serves one connection at a time on a thread of its own. */
    public static void Iniciar(int puerto) throws IOException {
        final ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
        System.out.println("ServidorTandem: escuchando en el puerto " + puerto);
        Thread hilo = new Thread(() -> {
            while (true) {
                try (Socket socket = servidor.accept()) {
                    Atender(socket);
                } catch (Exception e) {
                    System.out.println("ServidorTandem: " + e);
                }
            }
        });
        hilo.start();
    }

    private static void Atender(Socket socket) throws Exception {
        DataInputStream delCliente = new DataInputStream(socket.getInputStream());
        DataOutputStream alCliente = new DataOutputStream(socket.getOutputStream());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        while (true) {
            String peticion;
            try {
                peticion = delCliente.readUTF();
            } catch (EOFException e) {
                return;
            }
            Document document = builder.parse(new InputSource(new StringReader(peticion)));
            String proceso = Valor(document, "Message", "Proc_cde");
            String giro = Valor(document, "Item", "Val");
            Set<String> items = grupos.computeIfAbsent(Valor(document, "PGrp", "Val"), g -> new HashSet<String>());
            boolean hecho = proceso.equals("Add") ? items.add(giro) : proceso.equals("Del") && items.remove(giro);
            // Attributes of a parsed element are listed by name, so Resp_cde stands at index 1.
            alCliente.writeUTF("<Heading><MESSAGE Proc_cde=\"" + proceso + "\" Resp_cde=\""
                    + (hecho ? "00" : "01") + "\"/></Heading>");
        }
    }

    private static String Valor(Document document, String elemento, String atributo) {
        return ((Element) document.getElementsByTagName(elemento).item(0)).getAttribute(atributo);
    }
}
