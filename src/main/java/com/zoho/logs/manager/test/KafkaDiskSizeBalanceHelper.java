/*
 * Reads partition rows (broker, disk, partition, size in GB) from a CSV file and groups them into
 * one Data per broker/disk pair, whose parts list acts as that disk's set of slots. It then
 * repeatedly shuffles the partitions and deals each one into a free slot on the currently
 * lowest-ranked disk. It retries until every disk's total assigned size lies between 1840 and
 * 2675, then prints each slot's partition-to-partition mapping and per-disk totals.
 */
package com.zoho.logs.manager.test;

import com.csvreader.CsvReader;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public class KafkaDiskSizeBalanceHelper {

    private static final Logger LOGGER = Logger.getLogger(KafkaDiskSizeBalanceHelper.class.getName());

    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;

        // Repeated rows for one partition number reuse a single PartSize, keeping the size from
        // its first row, so several disks' lists can hold the same object.
        Map<Integer, PartSize> partsMap = new HashMap<>();
        Map<String,Data> sets = new HashMap<>();
        List<PartSize> partSizes = new LinkedList<>();
        List<Data> units = new LinkedList<>();
        CsvReader reader = new CsvReader("/tmp/kafka.csv");
        try {
        reader.readHeaders();
        while (reader.readRecord()) {
            int broker = Integer.parseInt(reader.get("Broker"));
            int disk = Integer.parseInt(reader.get("Disk"));

            int part = Integer.parseInt(reader.get("Part"));
            double size = Double.parseDouble(reader.get("Size (GB)"));

            // A key of the form broker + "_" + disk, so broker 3 with disk 1 becomes "3_1".
            Data d = sets.get(broker + "_" + disk);
            if( d == null) {
                d = new Data(broker, disk);
                sets.put(broker + "_" + disk, d);
                units.add(d);
            }
            PartSize ps = partsMap.get(part);
            if( ps == null) {
                ps = new PartSize(part, size);
                partsMap.put(part, ps);
                partSizes.add(ps);
            }
            d.parts.add(ps);

        }
        } finally {
            reader.close();
        }

        // Randomly reassign partitions until every disk's total size falls within the target range
        while(true) {
            // Shuffling gives each retry a new placement order, and the sort ranks units before
            // the first placement.
            Collections.shuffle(partSizes);
            Collections.sort(units);

            for (PartSize ps1 : partSizes) {
                // Each partition fills the first empty slot of the first unit in sorted order that
                // still has one; re-sorting after every placement lets the next partition go to
                // the new lowest-ranked unit.
                for (Data d : units) {
                    boolean assigned = false;
                    for (PartSize pps : d.parts) {
                        if (pps.assigned == null) {
                            pps.assigned = ps1;
                            assigned = true;
                            break;
                        }
                    }

                    if (assigned) {
                        break;
                    }
                }
                Collections.sort(units);

            }

            boolean cont = false;
            for (Data d : units) {
                double size = getSize(d.parts);
                // Any single disk outside the bounds forces another full round.
                if (size < 1840 || size > 2675) {
                    cont = true;
                    break;
                }
            }

            if (cont == false)
                    break;


            // Slots must be emptied before the next round; otherwise every slot would already be
            // non-null and no partition could be placed.
            for (PartSize ps1 : partSizes) {
                ps1.assigned = null;
            }
        }

        for (Data d : units) {
            out.println(d.broker + "  " + d.disk );
            out.println("-------------------");
            for (PartSize ps1 : d.parts) {
                // The assigned field is non-null here because there are exactly as many slot
                // objects as partitions, and each partition fills one empty slot.
                out.println(ps1.part + " (" + ps1.size + ") --> " + ps1.assigned.part + " (" + ps1.assigned.size + ")");
            }
            out.println();
            out.println("Size: " + getSize(d.parts));
            out.println();
        }

        for (PartSize ps1 : partSizes) {
            out.println(ps1.part + " (" + ps1.size + ") --> " + ps1.assigned.part + " (" + ps1.assigned.size + ")");
        }


    }

    private static class PartSize implements Comparable<PartSize>{

        int part;
        double size;
        PartSize assigned;


        public PartSize(int part, double size) {
            this.part = part;
            this.size = size;
        }



        @Override
        public int compareTo(PartSize o) {
            // Orders partitions by size alone, ignoring the partition number.
            return Double.compare(size, o.size);
        }


        @Override
        public String toString() {
            return "["+part+", "+size+", "+assigned+"]";
        }
    }

    /**
     * Sums the sizes of the partitions placed in the given slots, counting empty slots as zero, so
     * the result is what a disk would hold after reassignment.
     */
    private static double getSize(List<PartSize> parts) {
        double size = 0;
        for (PartSize p : parts) {
            size += p.assigned == null ? 0 : p.assigned.size;
        }
        return size;
    }

    private static class Data implements Comparable<Data> {
        int broker;
        int disk;
        List<PartSize> parts = new ArrayList<>();

        public Data(int broker, int disk) {
            this.broker = broker;
            this.disk= disk;
        }


        @Override
        public int compareTo(Data o) {
            // The slot-count term is doubled, so it outweighs the size term's -1, 0 or 1. For
            // example, 3 slots holding 300 GB against 5 slots holding 200 GB gives 1 + (-1 * 2) =
            // -1, so size only decides between units with equal slot counts.
            int value = Double.compare(getSize(this.parts), getSize(o.parts));
            value += Integer.compare(parts.size(), o.parts.size()) * 2;
            return value;
        }

        @Override
        public String toString() {
            return "["+broker+" ,"+disk+", "+getSize(parts)+"]";
        }

        @Override
        public int hashCode() {
            // Identity is the broker and disk pair only, matching how rows are grouped by key.
            return Objects.hash(broker,disk);
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof  Data) {
                Data o = (Data)obj;
                return broker == o.broker && disk == o.disk;
            }

            return false;
        }
    }


}
