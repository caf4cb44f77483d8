package serpro.ppgd.irpf.tabelas;

import java.math.BigDecimal;

/**
 * Tabela progressiva anual do IRPF e limite do desconto simplificado.
 */
public final class TabelaAliquotasIRPF {

    /** Limite do desconto simplificado (20% dos rendimentos tributaveis). */
    public static final BigDecimal LIMITE_DESCONTO_SIMPLIFICADO = new BigDecimal("16754.34");

    /** Faixas: a partir da base, aliquota e parcela a deduzir. */
    private static final String[][] FAIXAS = {
        {"55976.17", "0.275", "10432.32"},
        {"45012.61", "0.225", "7633.51"},
        {"33919.81", "0.15", "4257.57"},
        {"22847.77", "0.075", "1713.58"}};

    /**
     * Valores constantes usados na entrega da declaracao.
     */
    public enum ConstantesAliquotas {
        /** Valor minimo do imposto a pagar. */
        valorMinIAP("10,00");

        private final String valor;

        ConstantesAliquotas(String valor) {
            this.valor = valor;
        }

        public String getValor() {
            return valor;
        }
    }

    private TabelaAliquotasIRPF() {
    }

    /**
     * Imposto devido sobre a base de calculo anual.
     */
    public static BigDecimal calcularImposto(BigDecimal base) {
        // Bands are tested from the highest lower bound down, and the first match wins, so FAIXAS
        // must stay in descending order. Example: base 60000 gives 60000 × 0.275 − 10432.32 =
        // 6067.68.
        for (String[] faixa : FAIXAS) {
            if (base.compareTo(new BigDecimal(faixa[0])) >= 0) {
                // No rounding: the scale is the base's plus the rate's digits, e.g. 2 + 3 = 5.
                return base.multiply(new BigDecimal(faixa[1])).subtract(new BigDecimal(faixa[2]));
            }
        }
        // Any base below 22847.77, negative included, owes nothing.
        return BigDecimal.ZERO;
    }
}
