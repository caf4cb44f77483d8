// Stand-in for the platform library's ObjetoNegocio (the maker's library, not served).
package serpro.ppgd.negocio;

import java.util.List;

/**
 * Objeto de negocio que sabe apontar suas proprias pendencias.
 */
public interface ObjetoNegocio {

    List<Pendencia> verificarPendencias();
}
