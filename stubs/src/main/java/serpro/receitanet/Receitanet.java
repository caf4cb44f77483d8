// Stand-in for the transmitter's interface (a separate installed program that sends the .DEC to
// the tax office).
package serpro.receitanet;

import java.awt.Component;
import java.io.File;

/**
 * Programa de transmissao de declaracoes.
 */
public interface Receitanet {

    /**
     * Envia o arquivo .DEC. Devolve 0 quando aceito (o texto do recibo vai em msg) e 1 quando
     * recusado (o motivo vai em msg).
     */
    int enviarDeclaracao(Component pai, File dec, boolean comCertificado, StringBuffer msg);
}
