package com.belnenor.pangousa.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Encodes a string as a square Data Matrix ECC200 symbol, 10x10 to 48x48, and draws it. The
 * drawing reads what encode leaves in the static fields.
 */
public class DMEncode {
    /**
     * One triple per size: modules per side, data codewords, error-correction codewords.
     */
    public static final short[] dm_size = {
        10,        3,    5,
        12,        5,    7,
        14,        8,    10,
        16,        12,    12,
        18,        18,    14,
        20,        22,    18,
        22,        30,    20,
        24,        36,    24,
        26,        44,    28,
        32,        62,    36,
        36,        86,    42,
        40,        114,    48,
        44,        144,    56,
        48,        174,    68
    };

    private static short[] dmBuffer;  /* Buffer que contendra el codigo ECC200            */
    private static short[] outC40Text; /* Buffer de salida para la codificacion C40/Text   */
    private static int puntC40Text;    /* puntero de outC40Text                            */
    private static int c40Source;      /* Inicio en stringText del triplete abierto        */
    private static int c40Target;      /* Inicio en dmBuffer del triplete abierto          */
    private static byte[] stringText;              /* Cadena sobre la q se trabaja                     */
    private static int strLenght;                  /* Longitud de stringText                           */
    private static short[] dmPos;                  /* Bloque y bit de cada modulo de la matriz         */
    private static int dmLenght;                  /* Numero de simbolos de la informacion             */
    private static int rsLenght;                  /* Numero de simbolos del codigo correcto de error  */
    private static int col_fil;                   /* Numero de columnas-filas al codificar la imagen  */
    private static int m_sizeDM;                  /* Tamano de la matriz en modulos                   */
    private static int sourceIndex;                  /* Numero de caraceteres codificados de la cadena   */
    private static int targetIndex;                  /* Posicion del primer simbolo libre de dmBuffer    */
    private static int[] lookAheadCounters;                /* Contadores usados por la rutina lookAhead        */
    private static int[] ALog;                     /* Tabla de antilogaritmos                          */
    private static int[] Log;                     /* Tabla de logaritmos                              */
    private static int[] polyCoeff;                /* Coeficientes del polinomio generador             */
    private static short encMode;                    /* Modo de codificacion                             */
    public static final byte E_ASCII = 0 ;             /* Modos de codificacion disponibles                */
    public static final byte E_C40 = 1 ;               /*                                                  */
    public static final byte E_TEXT = 2 ;              /*                                                  */
    public static final byte E_MAX = 3 ;               /*                                                  */
    public static final byte size = 0 ;                /* Indice en dm_size del tamano de la matriz        */
    public static final byte DM_TAM = 3 ;              /* Numero de valores por tamano en dm_size          */
    public static final byte DM_POS = 2 ;
    public static final byte DM_LENGHT = 14 ;          /* Numero de tamanos disponibles en dm_size         */
    public static final byte codeData = 1 ;            /* Indice en dm_size de los simbolos de informacion */
    public static final byte codeReedS = 2 ;           /* Indice en dm_size de los simbolos de correccion  */
    public static final byte indexData = 0 ;           /* Indice de la estructura de dmpos q da el        */
/* numero el cual los datos son puestos             */
    public static final byte indexBit = 1  ;           /* Indice de la estructura dmpos q da la posicion   */
/* del bit en la palabra apuntada por   indexData   */
    public static short[][] initLookAhead = {
        {0, 256, 256},
        {256, 0, 512},
        {256, 512, 0}
    };


    public DMEncode(){
        // Sized for the largest symbol: 48x48 has 174 data and 68 ECC codewords, plus the register
        // slot, and a 46x46 grid of position pairs. The fields are static, so every instance
        // shares them and each construction reallocates them.
        dmBuffer = new short[dm_size[40] + dm_size[41] + 1];
        dmPos = new short[(dm_size[39] - 2) * (dm_size[39] - 2) * 2];
        polyCoeff = new int[dm_size[41] + 1];
        lookAheadCounters = new int [3];
        // Six values: up to two pending from the last triplet plus up to four from one extended
        // character.
        outC40Text = new short[6];
        initLogAlogTables();
    }


    public void encode(String cadena) {
        int i;
        stringText = cadena.getBytes();
        strLenght = stringText.length;

        if (strLenght == 0) {
            return;
        }

        short[] previous = dmBuffer.clone();
        int lenght;
        try {
            lenght = encoding();
        } catch (ArrayIndexOutOfBoundsException e) {
            dmBuffer = previous;
            return;
        }
        for (i = 0; i < 14; i++) {
            // Takes the smallest size whose data capacity holds the encoded codewords; 10
            // codewords give 16x16 (12 data, 12 ECC). With more than 174 the method returns and
            // the earlier state stays.
            if (dm_size[3 * i + 1] >= lenght) {
                break;
            }
        }
        if (i == 14) {
            dmBuffer = previous;
            return;
        }

        dmLenght = dm_size[3 * i + 1];
        rsLenght = dm_size[3 * i + 2];
        m_sizeDM = dm_size[3 * i];
        /*Calculo de las dimensiones de la matriz de datos*/
        col_fil = m_sizeDM - 2;
        // Above 26 modules extra finder lines split the symbol into four regions, so each side
        // loses 4 modules instead of 2: 32 gives 28.
        if (m_sizeDM > 26)
            col_fil = m_sizeDM - 4;

        // Padding must fill all dmLenght data codewords before Reed-Solomon runs over them.
        addPading(lenght);
        initCoeficientes(rsLenght);
        genReedSolomon();
        posDataMatrix();
    }

    public Drawable getBitmapDataMatrix(int width, int height, int xQuietZone, int yQuietZone) {
        int cellDraw, xPosicion, yPosition, alto, ancho, tam_w, tam_h, x, y, r, c, pos, nModule;

        Bitmap bm = Bitmap.createBitmap(width + xQuietZone, height + yQuietZone, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The cell size leaves one module of margin on each side: the smaller side divided by size
        // + 2.
        cellDraw = height > width ? width : height;

        //Calcular cuadricula en base al menor lado.
        cellDraw = cellDraw / (m_sizeDM + 2);
        // Shift binds looser than subtraction, so this centres the symbol. For 200 px and 16
        // modules the cell is 200/18 = 11, the symbol 176 and the offset 12, plus the quiet zone.
        xPosicion = xQuietZone + (width - (cellDraw * m_sizeDM) >> 1);
        yPosition = yQuietZone + (height - (cellDraw * m_sizeDM) >> 1);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        // Indice del modulo de datos en dmPos
        nModule = 0;
        y = yPosition;
        for (r = 0; r < m_sizeDM; r++) {
            x = xPosicion;
            // Row 0 and, above 26, the middle row alternate. The last row and the row just above
            // the middle are solid.
            if (r == 0 || (m_sizeDM > 26 && r == m_sizeDM >> 1)) {
//		  dibuja barras superiores (alternadas)
                for (c = 0; c < m_sizeDM; c++) {
                    if (c % 2 == 0) {
//		Dibuja rectangulos
                        alto =  y + cellDraw;
                        ancho = x + cellDraw;
                        tam_w = x;
                        tam_h = y;
                        canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
                    }
                    x += cellDraw;
                }
//		Barra inferior
            } else if (r == m_sizeDM - 1 || (m_sizeDM > 26 &&
                    r == (m_sizeDM >> 1) - 1)) {
                for (c = 0; c < m_sizeDM; c++) {
                    //Posicionamineto del rectano x , y
                    alto =  y + cellDraw;
                    ancho = x + cellDraw;
                    tam_w = x;
                    tam_h = y;
                    canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
                    x += cellDraw;
                }
               }else {
                for (c = 0; c < m_sizeDM; c++) {
                    // Column 0 and, above 26, the middle column are solid. The last column and the
                    // one left of the middle are dark on odd rows.
                    if (c == 0 || (m_sizeDM > 26 &&
                            c == m_sizeDM >> 1)) {
                        // Barra izquierda
                        alto =  y + cellDraw;
                        ancho = x + cellDraw;
                        tam_w = x;
                        tam_h = y;
                        canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
                    } else if (c == m_sizeDM - 1 || (m_sizeDM > 26 &&
                            c == (m_sizeDM >> 1) - 1)) {
                        // Barra derecha (alternada)
                        if (r % 2 != 0) {
                            alto =  y + cellDraw;
                            ancho = x + cellDraw;
                            tam_w = x;
                            tam_h = y;
                            canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
                        }
                    } else {
                        // Data cells are visited row by row, skipping finder lines, which matches
                        // the col_fil-wide layout of dmPos, so nModule just counts up. After an
                        // empty encode no data cell is drawn.
                        if (strLenght != 0) {
                            pos = dmPos[nModule * 2];
                            // pos is the 1-based codeword number; 0 marks a cell never assigned,
                            // left light. Bit 7 is the codeword's most significant bit.
                            if (pos > 0)
                                if ((dmBuffer[pos - 1] & (1 << dmPos[nModule * 2 + 1])) != 0) {
//		Dibuja rectangulos x , y

                                    alto =  y + cellDraw;
                                    ancho = x + cellDraw;
                                    tam_w = x;
                                    tam_h = y;
                                    canvas.drawRect(tam_w,tam_h,ancho,alto,paint);

                                }
                            nModule++;
                        }
                    }
                    x += cellDraw;
                }    
            }
            y += cellDraw;
        }

/* Fin de la exploracion */

/* Modulos fijos de la esquina inferior derecha si el
             numero de modulos no es multiplo de 8 */
        if ((col_fil * col_fil) % 8 != 0) {
            x = xPosicion + ((m_sizeDM - 3) * cellDraw);
            y = yPosition + ((m_sizeDM - 3) * cellDraw);
//		Dibuja rectangulos x , y
            //Posicionamineto del rectano x , y
            alto =  y + cellDraw;
            ancho = x + cellDraw;
            tam_w = x;
            tam_h = y;
            canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
            x = xPosicion + ((m_sizeDM - 2) * cellDraw);
            y = yPosition + ((m_sizeDM - 2) * cellDraw);
            alto =  y + cellDraw;
            ancho = x + cellDraw;
            tam_w = x;
            tam_h = y;
            canvas.drawRect(tam_w,tam_h,ancho,alto,paint);
        }
         return new BitmapDrawable(bm);

    }

    /**
     * @return numero de simbolos escritos en dmBuffer
     */
    private int encoding() {

        int encBuffer = 0;

        sourceIndex = 0;
        targetIndex = 0;
        puntC40Text = 0;
        encMode = E_ASCII;

        while (sourceIndex < strLenght) {
          /* Dos digitos seguidos se codifican en un solo simbolo ASCII */
            if (encMode == E_ASCII) {
                if (strLenght - sourceIndex >= 2 && isdigit(stringText[sourceIndex]) && isdigit(stringText[sourceIndex + 1])) {
                    // Two digits share one codeword, 130 plus their value: "42" becomes 172.
                    dmBuffer[targetIndex++] = (short) (130 + ((stringText[sourceIndex] - 0x30) * 10) + (stringText[sourceIndex + 1] - 0x30));
                    sourceIndex += 2;
                    encBuffer++;
                } else {
                    encMode = lookAhead(sourceIndex);
                    if (encMode == E_ASCII) {
                        if ((stringText[sourceIndex] & 0xFF) > 127) {
                            // 235 is the upper shift; the following codeword carries the value
                            // minus 127.
                            dmBuffer[targetIndex++] = 0xEB;
                            dmBuffer[targetIndex++] = (short) ((stringText[sourceIndex++] & 0xFF) - 127);
                            encBuffer++;
                        } else {
                            // A plain ASCII codeword is the character value plus 1: 'A' (65)
                            // becomes 66.
                            dmBuffer[targetIndex++] = (short) (stringText[sourceIndex++] + 1);
                        }
                        encBuffer++;
                    } else {
                        if (encMode == E_C40) {
                            // Latch codewords: 230 enters C40, 239 enters Text.
                            dmBuffer[targetIndex++] = 0xE6;
                        } else if (encMode == E_TEXT) {
                            dmBuffer[targetIndex++] = 0xEF;
                        }
                        encBuffer++;
                    }
                }
            }

            if (encMode == E_C40) {
                // Modes change only at a triplet boundary, so no pending values in outC40Text are
                // dropped.
                if (puntC40Text == 0) {
                    encMode = lookAhead(sourceIndex);
                    if (encMode != E_C40) {

                        // 254 returns to ASCII. Going from C40 to Text needs this unlatch followed
                        // by the Text latch 239.
                        dmBuffer[targetIndex++] = 0xFE;
                        if (encMode == E_TEXT) {
                            dmBuffer[targetIndex++] = 0xEF;
                            encBuffer++;
                        }
                        encBuffer++;
                    } else {
                        encBuffer += encodeC40Text();
                    }
                } else {
                    encBuffer += encodeC40Text();
                }
            }

            if (encMode == E_TEXT) {
                if (puntC40Text == 0) {
                    encMode = lookAhead(sourceIndex);
                    if (encMode != E_TEXT) {
                        dmBuffer[targetIndex++] = 0xFE;
                        if (encMode == E_C40) {
                            dmBuffer[targetIndex++] = 0xE6;
                            encBuffer++;
                        }
                        encBuffer++;
                    } else {
                        encBuffer += encodeC40Text();
                    }
                } else {
                    encBuffer += encodeC40Text();
                }
            }
        }
        return encBuffer;
    }

    /*
            ESTUDIA 4 CARACTERES EN STRINGTEXT A PARTIR DEL INDICE PROPORCIONADO
                    PARA DETERMINAR EL MODO MAS APROPIADO (ASCII, C40 O TEXT)
    INPUT:  SourceIndex POSICION DE LECTURA DE stringText
    DEVUELVE EL MODO DE CODIFICACION EL CUAL ES MAS APROPIADO
    */
    private short lookAhead(int SourceIndex) {
        // Staying in the current mode starts at 0. Switching costs one latch codeword (256); C40
        // to or from Text costs two (unlatch, then latch).
        for (int i = 0; i < 3; i++)
            lookAheadCounters[i] = initLookAhead[encMode][i];
        return recursiveLook(SourceIndex);
    }

    /*
        Estudia 4 caracteres (o los que queden en la informacion que se estudia)
        a partir de SourceIndex para indicar cual es el mejor modo de codificacion.
        Acumula el coste de cada modo en lookAheadCounters y devuelve el modo
 mas apropiado.    
    */
    private short recursiveLook(int SourceIndex) {
        int numCaract, pos;
        SourceIndex += 4;
        // At most four characters per window. Near the end fewer remain, and the final comparison
        // below decides without recursing.
        numCaract = SourceIndex >= strLenght - 1 ? strLenght - 1 - (SourceIndex - 4) : 4;
        // ASCII: a digit costs half a codeword because pairs share one. Any other character first
        // rounds a pending half up, then adds one codeword, or two above 127.
        for (pos = 0; pos < numCaract; pos++) {
            if (isdigit(stringText[SourceIndex - 4 + pos]))
                lookAheadCounters[0] += 128;
            else if ((stringText[SourceIndex - 4 + pos] & 0xFF) > 127)
                lookAheadCounters[0] = (lookAheadCounters[0] + 128 & ~0xFF) + 512;
            else
                lookAheadCounters[0] = (lookAheadCounters[0] + 128 & ~0xFF) + 256;
        }
        // C40: 170 (about 2/3 codeword, 3 values per 2 codewords) for the basic set, 341 for
        // shifted characters, 682 for extended ones. Text below uses the same weights.
        for (pos = 0; pos < numCaract; pos++) {
            if (strchr(" 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", stringText[SourceIndex - 4 + pos]) != -1)
                lookAheadCounters[1] += 170;
            else if ((stringText[SourceIndex - 4 + pos] & 0xFF) > 127)
                lookAheadCounters[1] += 682;
            else
                lookAheadCounters[1] += 341;
        }
        for (pos = 0; pos < numCaract; pos++) {
            if (strchr(" 0123456789abcdefghijklmnopqrstuvwxyz", stringText[SourceIndex - 4 + pos]) != -1)
                lookAheadCounters[2] += 170;
            else if ((stringText[SourceIndex - 4 + pos] & 0xFF) > 127)
                lookAheadCounters[2] += 682;
            else
                lookAheadCounters[2] += 341;
        }

        if (numCaract == 4) {
            // Costs are in 1/256 of a codeword. A mode wins here only when it leads both others by
            // more than one codeword, with ASCII also winning at exactly one; otherwise the next
            // four characters are weighed.
            if (lookAheadCounters[0] + 256 <= lookAheadCounters[1] && lookAheadCounters[0] + 256 <= lookAheadCounters[2])
                return E_ASCII;
            else if (lookAheadCounters[2] + 256 < lookAheadCounters[0] && lookAheadCounters[2] + 256 < lookAheadCounters[1])
                return E_TEXT;
            else if (lookAheadCounters[1] + 256 < lookAheadCounters[0] && lookAheadCounters[1] + 256 < lookAheadCounters[2])
                return E_C40;
            else
                return recursiveLook(SourceIndex);
        }
        // Rounds each cost to the nearest whole codeword, halves up: 384 becomes 512, 300 becomes
        // 256.
        for (pos = 0; pos < 3; pos++)
            lookAheadCounters[pos] = lookAheadCounters[pos] + 128 & ~0xFF;

        // Ties go to ASCII, then Text, then C40.
        if (lookAheadCounters[0] <= lookAheadCounters[1] && lookAheadCounters[0] <= lookAheadCounters[2]) {
            return E_ASCII;
        } else if (lookAheadCounters[2] <= lookAheadCounters[0] && lookAheadCounters[2] <= lookAheadCounters[1]) {
            return E_TEXT;
        } else {
            return E_C40;
        }
    }

    /*
        Codifica un caracter de stringText en C40 o Text. Cada 3 valores
        acumulados se codifican en dos bytes; los que sobran se dejan en
        memoria para la siguiente llamada. Al final de la cadena se completan
        con ceros; si queda un solo valor, el triplete se codifica en ASCII.
        Devuelve el numero de bytes codificados
    */
    private int encodeC40Text() {
        String cszChars1, cszChars2;
        short shift;
        int uiTmp, numBlocs = 0;

        if (encMode == E_TEXT) {
            cszChars1 = " 0123456789abcdefghijklmnopqrstuvwxyz";
            cszChars2 = "`ABCDEFGHIJKLMNOPQRSTUVWXYZ{|}~\u007f";
        } else {
            cszChars1 = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            cszChars2 = "`abcdefghijklmnopqrstuvwxyz{|}~\u007f";
        }

        // Start of a triplet: the point to go back to if the string ends with one value pending.
        if (puntC40Text == 0) {
            c40Source = sourceIndex;
            c40Target = targetIndex;
        }

        shift = (short) stringText[sourceIndex++];

        // A byte is signed, so the widened short still has bit 7 set for extended characters. They
        // become Shift 2 + upper shift (1, 30), then the low seven bits are encoded as usual.
        if ((shift & 0x80) != 0) /* ASCII extended */
        {
            shift = (short) (shift & 0x7F);
            outC40Text[puntC40Text++] = 1;
            outC40Text[puntC40Text++] = 30;
        }

        if (strchr(cszChars1, shift) != -1) {
            // Basic set values start at 3 because 0..2 select shifts: space is 3, '0' is 4, the
            // first letter 14. The largest is 39, so the modulo never changes a value.
            outC40Text[puntC40Text++] = (short) ((strchr(cszChars1, shift) + 3) % 40);
        } else if (shift < 32) {
            // Shift 1 (value 0) followed by the control code itself.
            outC40Text[puntC40Text++] = 0;
            outC40Text[puntC40Text++] = shift;
        } else {
            if (strchr("!\"#$%&'()*+,-./:;<=>?@[\\]^_", shift) != -1) {
                // Shift 2 (value 1) followed by the character's index in this list.
                outC40Text[puntC40Text++] = 1;
                outC40Text[puntC40Text++] = (short) strchr("!\"#$%&'()*+,-./:;<=>?@[\\]^_", shift);
            } else if (strchr(cszChars2, shift) != -1) {
                // Shift 3 (value 2) for letters of the other case and the remaining symbols.
                outC40Text[puntC40Text++] = 2;
                outC40Text[puntC40Text++] = (short) strchr(cszChars2, shift);
            }
        }

        // Can run twice when one character leaves five or six values pending.
        while (puntC40Text >= 3) {
            // Three C40/Text values pack into two codewords as 1600*v1 + 40*v2 + v3 + 1; "ABC" in
            // C40 gives 14, 15, 16, then 23017, then codewords 89 and 233.
            uiTmp = outC40Text[0] * 1600 + outC40Text[1] * 40 + outC40Text[2] + 1;
            dmBuffer[targetIndex++] = (short) (uiTmp >> 8);
            dmBuffer[targetIndex++] = (short) (uiTmp & 0xFF);
            numBlocs += 2;
            puntC40Text -= 3;
            outC40Text[0] = outC40Text[3];
            outC40Text[1] = outC40Text[4];
            outC40Text[2] = outC40Text[5];
        }

        // At the end of the string with a single value pending, the characters since the last
        // triplet start are encoded in ASCII after an unlatch.
        if (sourceIndex == strLenght && puntC40Text == 1) {
            numBlocs -= targetIndex - c40Target;
            targetIndex = c40Target;
            dmBuffer[targetIndex++] = 0xFE;
            numBlocs++;
            for (sourceIndex = c40Source; sourceIndex < strLenght; sourceIndex++) {
                if ((stringText[sourceIndex] & 0xFF) > 127) {
                    dmBuffer[targetIndex++] = 0xEB;
                    dmBuffer[targetIndex++] = (short) ((stringText[sourceIndex] & 0xFF) - 127);
                    numBlocs++;
                } else {
                    dmBuffer[targetIndex++] = (short) (stringText[sourceIndex] + 1);
                }
                numBlocs++;
            }
            puntC40Text = 0;
            encMode = E_ASCII;
        }
        // At the end of the string, the open triplet is filled with zeros and flushed.
        if (sourceIndex == strLenght && puntC40Text > 0) {
            while (puntC40Text < 3)
                outC40Text[puntC40Text++] = 0;
            uiTmp = outC40Text[0] * 1600 + outC40Text[1] * 40 + outC40Text[2] + 1;
            dmBuffer[targetIndex++] = (short) (uiTmp >> 8);
            dmBuffer[targetIndex++] = (short) (uiTmp & 0xFF);
            numBlocs += 2;
        }
        return numBlocs;
    }


/*
SI ES NECESARIO ,CAMBIA AL MODO ASCII (SI ES POSIBLE) Y RELLENA LA MATRIZ CON
LA SECUENCIA 129,XXXX
*/

    private void addPading(int lenght) {
        if (lenght < dmLenght) {
            if (encMode == E_C40 || encMode == E_TEXT) {
    /* terminar la palabra en C40/Text si es posible, siempre es posible*/
                dmBuffer[lenght++] = 254;
            }
        }
        if (lenght < dmLenght) {
            // The first pad codeword is a plain 129; later ones are scrambled.
            dmBuffer[lenght++] = 129;
        }
    /* rellenar el resto con relleno ASCII*/
        while (lenght < dmLenght) {
            // The index was already incremented, so the position used is 1-based. Index 5 gives
            // ((6*149) % 253) + 130 = 265, which the next line wraps to 11; every pad value lands
            // in 1..254.
            dmBuffer[lenght++] = (short) (((lenght * 149) % 253) + 129 + 1);
            if (dmBuffer[lenght - 1] > 254)dmBuffer[lenght - 1] -= 254;
        }
    }


    private short strchr(String cadena, short c) {
        byte[] cad;
        int i;
        int tamaño = cadena.length();
        cad = cadena.getBytes();
        for (i = 0; i < tamaño; i++) {
            if (cad[i] == c)
                return (short) i;
        }
        return -1;
    }


    private boolean isdigit(short c) {
        if (c >= 0x30 && c <= 0x39)
            return true;
        else
            return false;
    }

/**
* Inicializa los logaritmos y los
antilogaritmos para realizar
* operaciones de campo
*/

    private void initLogAlogTables() {
        Log = new int[256];
        ALog = new int[256];
        // Log of 0 is undefined; prod tests for zero first and never reads this entry.
        Log[0] = -255;
        ALog[0] = 1;
        for (int i = 1; i < 256; i++) {
            // Doubling with reduction by 0x12D visits all 255 nonzero field elements; ALog[8] =
            // 0x100 ^ 0x12D = 0x2D. ALog[255] is 1 again, so Log[1] ends as 255, which the modulo
            // in prod treats as 0.
            ALog[i] = ALog[i - 1] * 2;
            if (ALog[i] >= 0x100)
                ALog[i] = ALog[i] ^ 0x12D;
            Log[ALog[i]] = i;
        }
    }

/**
* Realiza el producto de enteros en el campo definido por el polinomio 0x12D
*
* @param elm1 elemento a ser multiplicado
* @param elm2 elemento a ser multiplicado
*
* @return int el producto
*/

    private int prod(int elm1, int elm2)
    {
        // Nonzero elements form a cycle of 255, so exponents add modulo 255.
        return (elm1 == 0 || elm2 == 0) ? 0 : ALog[(Log[elm1] + Log[elm2]) % 255];
    }

/**
* Calcula los coeficientes del polinomio
*
* @param nroErrores la longitud de red solomon es necesario conocerlo paara saber el numero de coeficiente
*
* El resultado se deja en el buffer polyCoeff
*/

    private void initCoeficientes(int nroErrores) {
        int i, j;
        for (i = 1; i <= nroErrores; i++)
            polyCoeff[i] = 0;
        polyCoeff[0] = 1;
        for (i = 1; i <= nroErrores; i++) {
            polyCoeff[i] = polyCoeff[i - 1];
            for (j = i - 1; j >= 1; j--)
                polyCoeff[j] = polyCoeff[j - 1] ^ prod(polyCoeff[j], ALog[i]);
            polyCoeff[0] = prod(polyCoeff[0], ALog[i]);
        }
    }

/**
* Calcula los nRS bytes de correccion de erros
*/

    private void genReedSolomon() {
        int k, regtmp;
        // Clears the ECC area plus one slot past it. That extra zero is shifted into the register
        // every round, which is why dmBuffer holds data + ECC + 1.
        for (int i = dmLenght; i <= dmLenght + rsLenght; i++) {
            dmBuffer[i] = 0;
        }
        // After all data codewords pass through, the register holds the ECC codewords, stored
        // right after the data.
        for (int i = 0; i < dmLenght; i++) {
            regtmp = dmBuffer[dmLenght] ^ dmBuffer[i];
            for (k = 0; k < rsLenght; k++) {
                // Shift register for the division by the generator. dmBuffer[dmLenght] is the top
                // cell; each step moves every cell down one and adds the feedback times a
                // coefficient.
                dmBuffer[dmLenght + k] = (short) (dmBuffer[dmLenght + k + 1] ^ prod(regtmp, polyCoeff[rsLenght - k - 1]));
            }
        }
    }

    /**
     * Calcula en dmPos el bloque y el bit que corresponde a cada modulo de la matriz
     */

    private void posDataMatrix() {
        int r, c, nblock;
        // Codeword numbers start at 1 so that 0 in dmPos means unassigned.
        nblock = 1;
        // Limpia las posiciones de la matriz
        for (int i = 0; i < col_fil * col_fil; i++) {
            dmPos[i * 2 + indexData] = 0;
            dmPos[i * 2 + indexBit] = 0;
        }
        // Starts at row 4, column 0 and sweeps diagonals up-right then down-left. Corner shapes go
        // in where the sweep reaches their start points, depending on col_fil modulo 4 and 8.
        r = 4;
        c = 0;
        do {
            // esquinas
            if (r == col_fil && c == 0) {
                cornerA(nblock);
                nblock++;
            }

            if (r == col_fil - 2 && c == 0 && col_fil % 4 != 0) {
                cornerB(nblock);
                nblock++;
            }

            if (r == col_fil - 2 && c == 0 && col_fil % 8 == 4) {
                cornerC(nblock);
                nblock++;
            }

            if (r == col_fil + 4 && c == 2 && col_fil % 8 == 0) {
                cornerD(nblock);
                nblock++;
            }

            // Recorrido diagonal hacia arriba y a la derecha
            while (true) {
                // Only cells not yet filled by a corner or an earlier block start a new codeword.
                if (r < col_fil && c >= 0 && (dmPos[(r * col_fil + c) * 2 + indexData]) == 0) {
                    block(r, c, nblock);
                    nblock++;
                }
                if (r - 2 < 0 || c + 2 >= col_fil)
                    break;
                r -= 2;
                c += 2;
            }
            r--;
            c += 5;
            // Recorrido diagonal hacia abajo y a la izquierda
            while (true) {
                if (r >= 0 && c < col_fil && (dmPos[(r * col_fil + c) * 2 + indexData]) == 0) {
                    block(r, c, nblock);
                    nblock++;
                }
                if (r + 2 >= col_fil || c - 2 < 0)
                    break;
                r += 2;
                c -= 2;
            }
            r += 5;
            c--;
        } while (r < col_fil || c < col_fil);
    }

/* coloca los 8 bits de un bloque de informacion alrededor de (r, c)*/

    private void block(int r, int c, int nblock) {
        // Bit 0 sits at (r, c); the other seven fill the two rows above and two columns to the
        // left in this fixed shape.
        rellena(r - 2, c - 2, nblock, 7);
        rellena(r - 2, c - 1, nblock, 6);
        rellena(r - 1, c - 2, nblock, 5);
        rellena(r - 1, c - 1, nblock, 4);
        rellena(r - 1, c, nblock, 3);
        rellena(r, c - 2, nblock, 2);
        rellena(r, c - 1, nblock, 1);
        rellena(r, c, nblock, 0);
    }

// --- Coloca los bloques especiales de las esquinas
    private void cornerA(int nblock) {
        //Secuencia de relleno para la Esquina A
        rellena(col_fil - 1, 0, nblock, 7);
        rellena(col_fil - 1, 1, nblock, 6);
        rellena(col_fil - 1, 2, nblock, 5);
        rellena(0, col_fil - 2, nblock, 4);
        rellena(0, col_fil - 1, nblock, 3);
        rellena(1, col_fil - 1, nblock, 2);
        rellena(2, col_fil - 1, nblock, 1);
        rellena(3, col_fil - 1, nblock, 0);
    }

    private void cornerB(int nblock) {
        //Secuencia de relleno para la Esquina B
        rellena(col_fil - 3, 0, nblock, 7);
        rellena(col_fil - 2, 0, nblock, 6);
        rellena(col_fil - 1, 0, nblock, 5);
        rellena(0, col_fil - 4, nblock, 4);
        rellena(0, col_fil - 3, nblock, 3);
        rellena(0, col_fil - 2, nblock, 2);
        rellena(0, col_fil - 1, nblock, 1);
        rellena(1, col_fil - 1, nblock, 0);
    }

    private void cornerC(int nblock) {
        //Secuencia de relleno para la Esquina C
        rellena(col_fil - 3, 0, nblock, 7);
        rellena(col_fil - 2, 0, nblock, 6);
        rellena(col_fil - 1, 0, nblock, 5);
        rellena(0, col_fil - 2, nblock, 4);
        rellena(0, col_fil - 1, nblock, 3);
        rellena(1, col_fil - 1, nblock, 2);
        rellena(2, col_fil - 1, nblock, 1);
        rellena(3, col_fil - 1, nblock, 0);
    }

    private void cornerD(int nblock) {
        //Secuencia de relleno para la Esquina D
        rellena(col_fil - 1, 0, nblock, 7);
        rellena(col_fil - 1, col_fil - 1, nblock, 6);
        rellena(0, col_fil - 3, nblock, 5);
        rellena(0, col_fil - 2, nblock, 4);
        rellena(0, col_fil - 1, nblock, 3);
        rellena(1, col_fil - 3, nblock, 2);
        rellena(1, col_fil - 2, nblock, 1);
        rellena(1, col_fil - 1, nblock, 0);
    }


//----------------------------------------------------------------------------
    private void rellena(int r, int c, int nblock, int nbit) {
        // Cells off an edge wrap to the opposite side, shifted by 4 - ((col_fil + 4) % 8); for
        // col_fil 10 that is -2.
        if (r < 0) {
            r += col_fil;
            c += 4 - ((col_fil + 4) % 8);
        }
        if (c < 0) {
            c += col_fil;
            r += 4 - ((col_fil + 4) % 8);
        }
        // Each cell stores a pair: codeword number, then bit index.
        dmPos[(r * col_fil + c) * 2 + indexData] = (short) nblock;
        dmPos[(r * col_fil + c) * 2 + indexBit] = (short) nbit;
    }

}
