// Stand-in for the platform library's ConstantesGlobais (the maker's library, not served).
package serpro.ppgd.negocio;

import serpro.ppgd.negocio.util.FabricaUtilitarios;

/**
 * Exercicio da aplicacao, lido da propriedade exercicio.
 */
public final class ConstantesGlobais {

    public static final String EXERCICIO = FabricaUtilitarios.getProperties().getProperty("exercicio");
    public static final String EXERCICIO_ANTERIOR = String.valueOf(Integer.parseInt(EXERCICIO) - 1);

    private ConstantesGlobais() {
    }
}
