/*
 * Resolves free-text Indian place names to a state name using only a table bundled in the code,
 * with no permission or network use. On first lookup, the per-state comma lists are flattened into
 * a normalized city-to-state map. In that map an earlier state wins any duplicate key, and state
 * names also map to themselves. stateFor runs its input through the same norm function, so stored
 * keys and queries compare in one format. It tries the whole string first, then windows of one to
 * three words, longest first. cityFromName only extracts text from a trailing parenthesis in a
 * name and never consults the table.
 */
package com.obletor.callertracker.ui.disposition

/**
 * Offline city -> state lookup.
 *
 * A fully bundled table: district/city/town -> state. No permission, no network.
 *
 * "chandigarh" / "delhi" / "puducherry" are union territories but resolve to themselves.
 */
object IndianStates {

    // state -> comma-separated cities/districts/towns (lowercase), including common
    // anglicised variants.
    private val BY_STATE: Map<String, String> = mapOf(
        "Uttar Pradesh" to """agra,aligarh,allahabad,prayagraj,ambedkar nagar,amethi,amroha,auraiya,ayodhya,faizabad,azamgarh,badaun,budaun,baghpat,bahraich,ballia,balrampur,banda,barabanki,bareilly,basti,bhadohi,bijnor,bulandshahr,chandauli,chitrakoot,deoria,etah,etawah,farrukhabad,fatehpur,firozabad,gautam buddh nagar,noida,greater noida,ghaziabad,ghazipur,gonda,gorakhpur,hamirpur up,hapur,hardoi,hathras,jalaun,orai,jaunpur,jhansi,kannauj,kanpur,kanpur dehat,kasganj,kaushambi,kushinagar,padrauna,lakhimpur,lakhimpur kheri,kheri,lalitpur,lucknow,maharajganj,mahoba,mainpuri,mathura,vrindavan,mau,meerut,mirzapur,moradabad,muzaffarnagar,pilibhit,pratapgarh up,raebareli,rae bareli,raibareli,rampur,saharanpur,sambhal,sant kabir nagar,khalilabad,shahjahanpur,shamli,shravasti,siddharthnagar,sitapur,sonbhadra,robertsganj,sultanpur,unnao,varanasi,banaras,sikandrabad,khurja,tanda,modinagar,loni,muradnagar,deoband,nagina,najibabad,chandausi,shikohabad,tundla,bah,gonda up""",
        "Bihar" to """araria,arwal,aurangabad bihar,banka,begusarai,bhagalpur,bhojpur,arrah,ara,buxar,darbhanga,east champaran,motihari,gaya,bodh gaya,gopalganj,jamui,jehanabad,kaimur,bhabua,katihar,khagaria,kishanganj,lakhisarai,madhepura,madhubani,munger,muzaffarpur,nalanda,biharsharif,bihar sharif,nawada,patna,purnia,purnea,rohtas,sasaram,saharsa,samastipur,saran,chapra,chhapra,sheikhpura,sheohar,sitamarhi,siwan,supaul,vaishali,hajipur,west champaran,bettiah,bagaha,dehri,forbesganj,raxaul,narkatiaganj,barh,mokama,danapur,dinapur,jamalpur,sultanganj,naugachia,ghorasahan,dumraon""",
        "Jharkhand" to """bokaro,bokaro steel city,chatra,deoghar,dhanbad,dumka,east singhbhum,jamshedpur,garhwa,giridih,godda,gumla,hazaribagh,jamtara,khunti,koderma,latehar,lohardaga,pakur,palamu,daltonganj,ramgarh,ranchi,sahibganj,sahebganj,seraikela,saraikela,simdega,west singhbhum,chaibasa,jharia,phusro,chas,adityapur,madhupur""",
        "Haryana" to """ambala,bhiwani,charkhi dadri,faridabad,fatehabad,gurgaon,gurugram,hisar,hissar,jhajjar,bahadurgarh,jind,kaithal,karnal,kurukshetra,thanesar,mahendragarh,narnaul,nuh,mewat,palwal,panchkula,panipat,rewari,rohtak,sirsa,sonipat,sonepat,yamunanagar,jagadhri,hansi,tohana,gohana,samalkha,ballabgarh,dharuhera,bawal,pehowa,kalka,pinjore,nilothi""",
        "Delhi" to """delhi,new delhi,north delhi,south delhi,east delhi,west delhi,dwarka,rohini,narela,najafgarh,shahdara,kiradi,kirari,mundka,uttam nagar,janakpuri,laxmi nagar,mayur vihar,saket,okhla,badarpur,bawana""",
        "Rajasthan" to """ajmer,alwar,banswara,baran,barmer,bharatpur,bhilwara,bikaner,bundi,chittorgarh,chittaurgarh,churu,dausa,dholpur,dungarpur,hanumangarh,jaipur,jaisalmer,jalore,jalor,jhalawar,jhunjhunu,jhunjhunun,jodhpur,karauli,kota,nagaur,pali,pratapgarh rajasthan,rajsamand,sawai madhopur,sikar,sirohi,sri ganganagar,ganganagar,tonk,udaipur,beawar,kishangarh,bhiwadi,kotputli,behror,neemrana,bansur,makrana,nathdwara,abu road,sujangarh,fatehpur shekhawati,khetri,kherli,deeg,nokha,phalodi,balotra""",
        "Madhya Pradesh" to """agar malwa,alirajpur,anuppur,ashoknagar,balaghat,barwani,betul,bhind,bhopal,burhanpur,chhatarpur,chhindwara,damoh,datia,dewas,dhar,dindori,guna,gwalior,harda,hoshangabad,narmadapuram,indore,jabalpur,jhabua,katni,khandwa,khargone,mandla,mandsaur,morena,narsinghpur,neemuch,niwari,panna,raisen,rajgarh,ratlam,rewa,sagar,satna,sehore,seoni,shahdol,shajapur,sheopur,shivpuri,sidhi,singrauli,tikamgarh,ujjain,umaria,vidisha,itarsi,pithampur,mhow,nagda,sarni,maihar,sironj,ganjbasoda,bina""",
        "Uttarakhand" to """almora,bageshwar,chamoli,champawat,dehradun,haridwar,roorkee,nainital,haldwani,pauri,pauri garhwal,kotdwar,pithoragarh,rudraprayag,tehri,tehri garhwal,udham singh nagar,rudrapur,kashipur,khatima,sitarganj,jaspur,uttarkashi,rishikesh,mussoorie,ramnagar,vikasnagar,laksar""",
        "Punjab" to """amritsar,barnala,bathinda,bhatinda,faridkot,fatehgarh sahib,sirhind,fazilka,abohar,firozpur,ferozepur,gurdaspur,batala,pathankot,hoshiarpur,jalandhar,jullundur,kapurthala,phagwara,ludhiana,khanna,mansa,moga,sri muktsar sahib,muktsar,mohali,sas nagar,patiala,rajpura,rupnagar,ropar,sangrur,malerkotla,nawanshahr,shaheed bhagat singh nagar,tarn taran,zirakpur,kharar""",
        "Chandigarh" to """chandigarh""",
        "Himachal Pradesh" to """bilaspur hp,chamba,hamirpur hp,kangra,dharamshala,kinnaur,kullu,manali,lahaul,mandi,shimla,sirmaur,nahan,solan,baddi,una,paonta sahib,nalagarh,palampur""",
        "Jammu and Kashmir" to """jammu,srinagar,anantnag,baramulla,budgam,doda,ganderbal,kathua,kishtwar,kulgam,kupwara,poonch,pulwama,rajouri,ramban,reasi,samba,shopian,udhampur,sopore""",
        "Ladakh" to """leh,kargil""",
        "Gujarat" to """ahmedabad,amreli,anand,aravalli,modasa,banaskantha,palanpur,deesa,bharuch,ankleshwar,bhavnagar,botad,chhota udaipur,dahod,dang,devbhoomi dwarka,dwarka,gandhinagar,gir somnath,veraval,jamnagar,junagadh,kheda,nadiad,kutch,bhuj,gandhidham,mundra,mahisagar,lunawada,mehsana,morbi,narmada,rajpipla,navsari,panchmahal,godhra,patan,porbandar,rajkot,sabarkantha,himmatnagar,surat,surendranagar,tapi,vyara,vadodara,baroda,valsad,vapi,deodar,halol,kalol,unjha,dhoraji,gondal,jetpur,wankaner""",
        "Maharashtra" to """ahmednagar,ahilyanagar,akola,amravati,aurangabad,chhatrapati sambhajinagar,beed,bhandara,buldhana,chandrapur,dhule,gadchiroli,gondia,hingoli,jalgaon,jalna,kolhapur,latur,mumbai,navi mumbai,thane,kalyan,dombivli,bhiwandi,vasai,virar,mira road,panvel,nagpur,nanded,nandurbar,nashik,nasik,malegaon,osmanabad,dharashiv,palghar,parbhani,pune,pimpri,chinchwad,raigad,alibag,ratnagiri,sangli,miraj,satara,karad,sindhudurg,solapur,sholapur,wardha,washim,yavatmal,ichalkaranji,baramati,sillod,parola,chalisgaon,bhusawal,shirdi,ambernath,ulhasnagar,badlapur""",
        "Goa" to """goa,panaji,panjim,margao,madgaon,vasco,vasco da gama,mapusa,ponda""",
        "West Bengal" to """alipurduar,bankura,birbhum,suri,cooch behar,koch bihar,dakshin dinajpur,balurghat,darjeeling,siliguri,hooghly,hugli,chinsurah,howrah,jalpaiguri,jhargram,kalimpong,kolkata,calcutta,malda,english bazar,murshidabad,berhampore,baharampur,nadia,krishnanagar,bagula,ranaghat,kalyani,north 24 parganas,barasat,barrackpore,south 24 parganas,diamond harbour,paschim bardhaman,asansol,durgapur,purba bardhaman,bardhaman,burdwan,paschim medinipur,midnapore,medinipur,kharagpur,purba medinipur,tamluk,haldia,contai,purulia,uttar dinajpur,raiganj,islampur,bongaon,basirhat,serampore,bally,chandannagar""",
        "Assam" to """baksa,barpeta,biswanath,bongaigaon,cachar,silchar,charaideo,chirang,darrang,mangaldoi,dhemaji,dhubri,dibrugarh,dima hasao,haflong,goalpara,golaghat,hailakandi,hojai,jorhat,kamrup,kamrup metropolitan,guwahati,gauhati,karbi anglong,diphu,karimganj,kokrajhar,lakhimpur assam,north lakhimpur,majuli,morigaon,nagaon,nalbari,sivasagar,sibsagar,sonitpur,tezpur,south salmara,tinsukia,udalguri,west karbi anglong,rangia,bilasipara""",
        "Odisha" to """angul,balangir,bolangir,balasore,baleshwar,bargarh,bhadrak,boudh,cuttack,deogarh odisha,dhenkanal,gajapati,ganjam,berhampur,brahmapur,jagatsinghpur,jajpur,jharsuguda,kalahandi,bhawanipatna,kandhamal,phulbani,kendrapara,kendujhar,keonjhar,khordha,khurda,bhubaneswar,koraput,jeypore,malkangiri,mayurbhanj,baripada,nabarangpur,nayagarh,nuapada,puri,rayagada,sambalpur,subarnapur,sonepur,sundargarh,rourkela,dunguripali,paradip,talcher""",
        "Chhattisgarh" to """balod,baloda bazar,balrampur cg,bastar,jagdalpur,bemetara,bijapur,bilaspur,bilaspur cg,dantewada,dhamtari,durg,bhilai,gariaband,gaurela,janjgir,janjgir champa,jashpur,kabirdham,kawardha,kanker,kondagaon,korba,koriya,mahasamund,mungeli,narayanpur,raigarh,raipur,rajnandgaon,sukma,surajpur,surguja,ambikapur""",
        "Andhra Pradesh" to """anantapur,anantapuramu,chittoor,tirupati,east godavari,kakinada,rajahmundry,rajamahendravaram,guntur,krishna,machilipatnam,vijayawada,kurnool,nellore,prakasam,ongole,srikakulam,visakhapatnam,vizag,vizianagaram,west godavari,eluru,bhimavaram,kadapa,ysr kadapa,cuddapah,nandyal,hindupur,tenali,narasaraopet,chilakaluripet,proddatur,adoni,madanapalle,guntakal,dharmavaram,gudivada,tadepalligudem""",
        "Telangana" to """adilabad,bhadradri kothagudem,kothagudem,hyderabad,secunderabad,jagtial,jangaon,jayashankar bhupalpally,jogulamba gadwal,gadwal,kamareddy,karimnagar,khammam,komaram bheem,kumuram bheem,mahabubabad,mahabubnagar,mancherial,medak,medchal,mulugu,nagarkurnool,nalgonda,narayanpet,nirmal,nizamabad,peddapalli,rajanna sircilla,sircilla,rangareddy,ranga reddy,sangareddy,siddipet,suryapet,vikarabad,wanaparthy,warangal,hanamkonda,yadadri,bhongir,ramagundam,miryalaguda""",
        "Karnataka" to """bagalkot,ballari,bellary,belagavi,belgaum,bengaluru,bangalore,bengaluru rural,bidar,chamarajanagar,chikkaballapur,chikkamagaluru,chikmagalur,chitradurga,dakshina kannada,mangaluru,mangalore,davanagere,davangere,dharwad,hubli,hubballi,gadag,hassan,haveri,kalaburagi,gulbarga,kodagu,madikeri,kolar,koppal,mandya,mysuru,mysore,raichur,ramanagara,shivamogga,shimoga,tumakuru,tumkur,udupi,uttara kannada,karwar,vijayapura,bijapur karnataka,yadgir,hospet,hosapete,gangavati,bhadravati,chikkodi,gokak,sirsi""",
        "Tamil Nadu" to """ariyalur,chengalpattu,chennai,madras,coimbatore,kovai,cuddalore,dharmapuri,dindigul,erode,kallakurichi,kanchipuram,kanyakumari,nagercoil,karur,krishnagiri,hosur,madurai,mayiladuthurai,nagapattinam,namakkal,nilgiris,ooty,udhagamandalam,perambalur,pudukkottai,ramanathapuram,ranipet,salem,sivaganga,tenkasi,thanjavur,tanjore,theni,thoothukudi,tuticorin,tiruchirappalli,trichy,tirunelveli,tirupathur,tiruppur,tirupur,tiruvallur,tiruvannamalai,tiruvarur,vellore,viluppuram,villupuram,virudhunagar,sivakasi,pollachi,ambur,vaniyambadi,karaikudi,kumbakonam,rajapalayam""",
        "Kerala" to """alappuzha,alleppey,ernakulam,kochi,cochin,idukki,kannur,kasaragod,kollam,quilon,kottayam,kozhikode,calicut,malappuram,palakkad,palghat,pathanamthitta,thiruvananthapuram,trivandrum,tvm,thrissur,trichur,wayanad,kalpetta,perinthalmanna,tirur,manjeri,changanassery""",
        "Puducherry" to """puducherry,pondicherry,karaikal,mahe,yanam""",
        "Tripura" to """agartala,dhalai,gomati,khowai,north tripura,dharmanagar,sepahijala,south tripura,udaipur tripura,unakoti,west tripura,belonia""",
        "Meghalaya" to """shillong,tura,jowai,nongpoh,williamnagar,east khasi hills,west garo hills""",
        "Manipur" to """imphal,thoubal,bishnupur,churachandpur,ukhrul,senapati,kakching""",
        "Mizoram" to """aizawl,lunglei,champhai,kolasib,serchhip""",
        "Nagaland" to """kohima,dimapur,mokokchung,tuensang,wokha,mon""",
        "Arunachal Pradesh" to """itanagar,naharlagun,pasighat,tawang,ziro,bomdila,tezu,along,aalo""",
        "Sikkim" to """gangtok,namchi,mangan,gyalshing,geyzing""",
        "Dadra and Nagar Haveli and Daman and Diu" to """daman,diu,silvassa,dadra""",
        "Andaman and Nicobar Islands" to """port blair""",
        "Lakshadweep" to """kavaratti"""
    )

    // Flat, normalized city -> state map built once (first state wins on duplicates).
    private val cityMap: Map<String, String> by lazy {
        // Filled in BY_STATE's declaration order, since mapOf keeps insertion order, so "first
        // state wins" means the state written higher up in the table.
        val m = HashMap<String, String>()
        for ((state, cities) in BY_STATE) {
            // The lists use bare commas with no spaces, and norm trims anyway, so stray spaces
            // around a piece would not change its key.
            for (c in cities.split(',')) {
                // Strips a trailing disambiguating word only when it follows a space at the very
                // end of a piece. For example, "hamirpur up" and "hamirpur hp" both become
                // "hamirpur", and Uttar Pradesh is listed first, so "hamirpur" resolves there and
                // the Himachal entry is dropped. Likewise "bilaspur hp" becomes "bilaspur" under
                // Himachal Pradesh, ahead of Chhattisgarh's "bilaspur" and "bilaspur cg".
                val key = norm(c.replace(Regex(" (up|hp|cg|bihar|rajasthan|odisha|assam|tripura|karnataka)$"), ""))
                // Skips pieces that normalize to nothing, such as the gap left by a doubled comma
                // or an entry made only of digits or punctuation.
                if (key.isEmpty()) continue
                // The containsKey check keeps the first state seen for a key. A later duplicate,
                // whether from a suffix strip or a repeated name, is silently ignored.
                if (!m.containsKey(key)) m[key] = state
            }
        }
        // State names map to themselves.
        for (s in BY_STATE.keys) m.putIfAbsent(norm(s), s)
        // Because state names are added with putIfAbsent, a state name that is already a city key
        // keeps its city mapping; for example, "delhi" was already mapped to Delhi from the Delhi
        // list. The lazy delegate's default synchronized mode builds this map once, even if the
        // first calls come from several threads.
        m
    }

    /**
     * Lowercases, turns every character outside a to z and space into a space, collapses runs of
     * whitespace and trims. Example: "North 24 Parganas" becomes "north parganas", matching the
     * key built from "north 24 parganas". Accented letters and non-Latin scripts also become
     * spaces, so such input can normalize to an empty string.
     */
    private fun norm(s: String) =
        s.lowercase().replace(Regex("[^a-z ]"), " ").replace(Regex("\\s+"), " ").trim()

    /** Resolve a city/locality string to a state. Exact match, else longest n-gram token hit. */
    fun stateFor(city: String?): String? {
        // A null argument is treated as an empty string, so it falls into the empty check below.
        val q = norm(city ?: "")
        // Returns null for blank or unreadable input. Passing this check also guarantees at least
        // one token below, so the window ranges are never empty.
        if (q.isEmpty()) return null
        // The exact match is tried first because the window scan below looks at no more than three
        // words. Keys with four or more words, such as "jammu and kashmir", can only be found
        // here.
        cityMap[q]?.let { return it }                     // whole string is a known city
        // q is already trimmed and single-spaced, so splitting on one space yields no empty
        // tokens.
        val toks = q.split(' ')
        // Scan for a known city within the text (e.g. "X, Sitapur" -> sitapur). Prefer the
        // longest n-gram, then the leftmost one.
        for (n in minOf(3, toks.size) downTo 1) {
            // i covers every start position where a window of n tokens fits. Example: "X, Sitapur"
            // normalizes to "x sitapur", which is not a key. At n=2 the only window is "x
            // sitapur", which misses. At n=1 "x" misses and "sitapur" hits Uttar Pradesh.
            for (i in 0..(toks.size - n)) {
                // Joining with a single space rebuilds the same format norm gives stored keys, so
                // multi-word names like "navi mumbai" compare equal.
                val st = cityMap[toks.subList(i, i + n).joinToString(" ")]
                // The first hit wins. Larger windows are tried first, so "new delhi road" matches
                // "new delhi" at n=2 before any single word is tried. Among windows of the same
                // size the leftmost wins, so "patna ranchi" gives Bihar rather than Jharkhand.
                if (st != null) return st
            }
        }
        // Reached only when no window of one to three consecutive words is a key in the map.
        return null
    }

    /** Trailing hints like "Name (Hathras)" in the contact name -> "Hathras". */
    fun cityFromName(name: String?): String? =
        Regex("\\(([^()]{2,40})\\)\\s*$").find(name ?: "")
            ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
}
