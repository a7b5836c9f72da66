package Cargas;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Example caller: loads the "giro,description" lines of a file into a group, says whether the group
 * holds each giro, then deletes the ones it holds. Arguments: grupo user file.
 */
public class EjemploMasivas {

    public static void main(String[] args) throws Exception {
        String grupo = args[0];
        String user = args[1];
        Masivas masivas = new Masivas();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[2]))) {
            System.out.println("CargaMasivaGiros: " + masivas.CargaMasivaGiros(grupo, user, br));
        }
        List<String[]> tabla = new ArrayList<String[]>();
        for (String linea : Files.readAllLines(Paths.get(args[2]))) {
            int posicion = linea.indexOf(",");
            String giro = linea.substring(0, posicion);
            boolean existe = masivas.ExisteGiroEnGrupo(grupo, giro);
            System.out.println("ExisteGiroEnGrupo " + giro + ": " + existe);
            if (existe) {
                tabla.add(new String[] { grupo, giro, linea.substring(posicion + 1) });
            }
        }
        tabla.add(new String[] { null, null, null });
        System.out.println("EliminaTodosGiros: " + masivas.EliminaTodosGiros(grupo, user, tabla.toArray(new String[0][])));
    }
}
