// Stand-in for the hidden-string holder of the product's own code. By the owner's rule it decodes
// nothing: the hidden value stays hidden and only its longs are shown.
package serpro.ppgd.irpf.util;

/**
 * Texto escondido; toString devolve os longs em hexadecimal separados por hifen.
 */
public final class ObfuscatedString {

    private final long[] dados;

    public ObfuscatedString(long[] dados) {
        this.dados = dados.clone();
    }

    @Override
    public String toString() {
        StringBuilder texto = new StringBuilder();
        for (long dado : dados) {
            if (texto.length() > 0) {
                texto.append('-');
            }
            texto.append(Long.toHexString(dado));
        }
        return texto.toString();
    }
}
